/*
 * Static UI helpers: a themed AlertDialog builder, the external log directory, exporting backup
 * files as a zipped e-mail attachment, and opening the store page. emailLogs spans three threads
 * in order: it shows a blocking spinner on the caller's thread, zips on a worker thread, then
 * returns to the UI thread to send the intent and dismiss the spinner.
 */
package com.Dorvadex.Xposed.XNotifications.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.ZipUtil;
import com.Dorvadex.Xposed.XNotifications.App;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppHelper {
	private static TaggedLogger logger = new TaggedLogger(AppHelper.class, "UI");

	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		// From API 21 the builder uses the AppCompatAlertDialogStyle theme; older versions get the
		// default dialog theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
		} else {
			return new AlertDialog.Builder(context);
		}
	}
	
	public static String getLogDirectory() {
		File sdCardDir = SharedApplication.getInstance().getExternalDataDir();
		// The directory is created only when the path is not already a directory; the path is
		// returned either way.
		if (!sdCardDir.isDirectory())
			sdCardDir.mkdir();
		
		return sdCardDir.getAbsolutePath();
	}
	
	/**
	 * Call on a thread with a Looper, normally the UI thread: new Handler() below binds to the
	 * caller's Looper, and the progress dialog is shown at once.
	 */
	public static void emailLogs(final Activity activity, final String title) {
		boolean autoRotate = ShareUtils.isAutoRotateEnabled(activity);
		
		// Lock the activity from rotating
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	
		// prepare mail
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(activity.getString(R.string.please_wait_en));
		progress.show();

		final Runnable action = new Runnable() {
		    @Override
		    public void run() {
		    	// Each export runs on a new Thread, so prepare runs once per thread; preparing the
		    	// same thread twice throws.
		    	Looper.prepare();
		    	
		    	// create the external directory
		    	File extDirPath = new File(getLogDirectory());
		    	extDirPath.mkdir();
				
		    	getLogDirectory();
		    	
		    	 // Create the zip file
		    	File dir = new File(NotificationHelper.getModuleDir(), "Logs");	 
		    	if(!dir.exists()) dir.mkdir();
		    	
		    	// Names follow dd.MM.yyyy_HH-mm, so two exports in the same minute reuse one file
		    	// name.
		    	File zipFile = new File(dir, "XNotifications_" + new SimpleDateFormat("dd.MM.yyyy_HH-mm").format(new Date()) + ".zip");				 
		    	ZipUtil.zipFiles(SharedApplication.getInstance().getBackupPaths(), zipFile.getAbsolutePath());
		    	final Uri zipURI = Uri.fromFile(zipFile);
		    	
		    	activity.runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			// Sensor rotation is restored only if auto-rotate was on when emailLogs
		    			// began; otherwise the earlier orientation lock stays in place.
		    			if(autoRotate) {
		    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    			}
		    			
				    	// e-mail with the zipped logs attached
				    	Intent intent = new Intent(Intent.ACTION_SEND);
				    	intent.setType("message/rfc822");
				    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@developer.example" });
				    	intent.putExtra(Intent.EXTRA_SUBJECT, String
				    			.format("%s %s (%s)", activity.getString(R.string.app_name), title, DateFormat.format("dd_MM_HH_mm", new Date()).toString()));
				    	intent.putExtra(Intent.EXTRA_STREAM, zipURI);
				    	try {
				    		activity.startActivity(intent);					    				    		
				    	} catch (ActivityNotFoundException ex) {
							Toast.makeText(activity.getApplicationContext(),
									activity.getString(R.string.missing_email_clients), Toast.LENGTH_SHORT).show();
				    	}
				    	// Reached on both the started path and the no-client path, so the spinner
				    	// is removed either way.
				    	progress.dismiss();
		    		}
		    	});
		    }
		};
		
		// execute asynchronously
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The 500 ms delay hands control back to the caller's Looper first, so the dialog
				// can be drawn before zipping starts.
				new Thread(action).start();
			}
		}, 500);
	}
	
	public static void openPlayStore(Context context) {
		String uri = App.getInstance().getAppId();
		try {
		    // Throws when the store package is not installed, which switches to the web URL
		    // instead of the market: scheme.
		    context.getPackageManager().getPackageInfo("com.android.vending", 0);
		    uri = "market://details?id=" + uri;
		} catch(Exception e) {
			uri = "https://play.google.com/store/apps/details?id=" + uri;
		}
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	    // NEW_TASK allows the intent to be started from a non-Activity context.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
	                    Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
}
