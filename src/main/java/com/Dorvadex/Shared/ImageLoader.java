/*
 * Loads bitmaps for ImageViews on background AsyncTasks through the subclass's loadBitmap, crops
 * each one to a circle and stores it in the cache under String.valueOf(data). loadImage tries the
 * cache first. On a miss, cancelPotentialWork cancels an older task on the same view that is
 * loading other data. A new task is then tied to the view through an AsyncDrawable placeholder,
 * which holds only a weak reference to the task. Before loading and before showing, each task
 * checks that the view still shows its own drawable, so a reused view never gets a stale image.
 */
package com.Dorvadex.Shared;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.Dorvadex.Shared.image.CircleBitmapDrawable;

import java.lang.ref.WeakReference;

abstract public class ImageLoader {
	private DiskCache cache;
	private boolean fadeIn = true;
	/**
	 * While true, workers wait on pauseLock before loading; it is read inside that lock.
	 */
	private boolean paused = false;
	/**
	 * When true, loadImage with null data leaves the view as it is.
	 */
	boolean noPlaceholder = false;
	private final Object pauseLock = new Object();
	private Bitmap placeholder;
	private Resources resources;
	private int imageSize;

	/**
	 * With a null context, resources stays null and imageSize stays 0.
	 */
	protected ImageLoader(Context context, int imageSize) {
		if (context != null) {
			resources = context.getResources();
			this.imageSize = imageSize;
		}
	}

	/**
	 * Call this before loadImage, because both the null-data case and the AsyncDrawable shown
	 * during a load draw this placeholder.
	 */
	public void setLoadingImage(int resId) {
		placeholder = BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * Keeps loaded images in a cache of the given share of the heap, held by the activity's
	 * fragment manager.
	 */
	public void initCache(FragmentManager fragmentManager, float heapFraction) {
		cache = DiskCache.find(fragmentManager, heapFraction);
	}

	/**
	 * Runs on the worker thread; a null return means nothing is cached or shown.
	 */
	protected abstract Bitmap loadBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private Object data;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Returns the view only if it still shows this task's AsyncDrawable, and null if the view
		 * was collected or reused for another request.
		 */
		private ImageView getAttachedImageView() {
			ImageView attachedImageView = imageViewReference.get();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attachedImageView);

			if (this != bitmapWorkerTask)
				attachedImageView = null;

			return attachedImageView;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			if (BuildConfig.DEBUG)
				Log.d("RoundImageLoader", "doInBackground - starting work");
			// Until this runs, data is null, so cancelPotentialWork cancels a task that has not
			// started yet.
			data = params[0];
			String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			synchronized (pauseLock) {
				// isCancelled is checked as well, so cancel followed by notifyAll in onCancelled
				// lets a paused worker exit.
				while (paused && !isCancelled()) {
					try {
						// cancel(true) interrupts the thread; the interrupt only makes the loop
						// test its condition again.
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (!isCancelled() && getAttachedImageView() != null)
				bitmap = loadBitmap(params[0]);

			// The circle crop happens only when a cache exists; without one, the uncropped bitmap
			// is returned and shown.
			if (bitmap != null && cache != null) {
				bitmap = CircleBitmapDrawable.createCircle(bitmap);
				cache.put(dataString, bitmap);
			}

			if (BuildConfig.DEBUG)
				Log.d("RoundImageLoader", "doInBackground - finished work");
			return bitmap;
		}

		protected void applyBitmap(Bitmap bitmap) {
			if (isCancelled())
				bitmap = null;
			ImageView imageView = getAttachedImageView();

			if (bitmap != null && imageView != null) {
				if (BuildConfig.DEBUG)
					Log.d("RoundImageLoader", "onPostExecute - setting bitmap");
				showBitmap(imageView, bitmap);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			applyBitmap(bitmap);
		}

		/**
		 * Runs on the UI thread after a cancel and wakes paused workers so the cancelled one can
		 * leave its wait.
		 */
		@Override
		protected void onCancelled(Bitmap bitmap) {
			notifyWaiters(bitmap);
		}

		protected void notifyWaiters(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Shows the placeholder while linking the view to its task, so getBitmapWorkerTask can find
	 * the task from the view alone.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getTask() {
			return taskReference.get();
		}
	}

	private void showBitmap(ImageView imageView, Bitmap bitmap) {
		// Fades from transparent to the new bitmap over 200 ms, with the old drawable moved to the
		// background so it stays visible behind the fade.
		if (fadeIn) {
			Drawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
			Drawable newDrawable = new BitmapDrawable(resources, bitmap);

			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] { backgroundDrawable, newDrawable });
			imageView.setBackgroundDrawable(imageView.getDrawable());
			imageView.setImageDrawable(drawable);
			drawable.startTransition(200);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when the caller should start a load. Example: a view loading "a" asked for "b"
	 * has its task cancelled and gets true, while asking for "a" again gives false.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		boolean load = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;

			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
				if (BuildConfig.DEBUG)
					Log.d("RoundImageLoader", "cancelPotentialWork - cancelled work for " + data);
			} else {
				load = false;
			}
		}
		return load;
	}

	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			if (!noPlaceholder)
				imageView.setImageBitmap(CircleBitmapDrawable.createCircle(placeholder));
		} else {
			Bitmap bitmap = null;

			// The same key is used by the worker's put, so Integer 5 and "5" share one entry.
			if (cache != null)
				bitmap = cache.get(String.valueOf(data));

			if (bitmap != null) {
				// Cached bitmaps are already circle-cropped.
				imageView.setImageBitmap(bitmap);
			} else {
				if (cancelPotentialWork(data, imageView)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
					// The drawable is set before execute so that getAttachedImageView in the task
					// finds itself.
					imageView.setImageDrawable(asyncDrawable);
					task.execute(data);
				}
			}
		}
	}
}
