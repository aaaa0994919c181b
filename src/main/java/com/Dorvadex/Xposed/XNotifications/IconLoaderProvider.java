package com.Dorvadex.Xposed.XNotifications;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import com.Dorvadex.Shared.DisplayUtils;
import com.Dorvadex.Shared.IconLoader;

import java.util.WeakHashMap;

/**
 * One app-icon loader per activity, with its cache held by that activity.
 */
public class IconLoaderProvider {
    private static final WeakHashMap<AppCompatActivity, IconLoader> loaders = new WeakHashMap<>();

    public static synchronized IconLoader getIconLoader(AppCompatActivity activity) {
        IconLoader loader = loaders.get(activity);
        if (loader == null) {
            final PackageManager packageManager = activity.getPackageManager();
            loader = new IconLoader(activity, DisplayUtils.getActionBarSize(activity)) {
                @Override
                protected Bitmap loadBitmap(Object packageName) {
                    try {
                        return toBitmap(packageManager.getApplicationIcon((String) packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        return null;
                    }
                }
            };
            loader.setLoadingImage(R.drawable.transparent_background);
            loader.initCache(activity.getSupportFragmentManager(), 0.1f);
            loaders.put(activity, loader);
        }
        return loader;
    }

    /** An icon as a bitmap: a bitmap icon's own, any other (adaptive, vector, colour) drawn at its size. */
    public static Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
