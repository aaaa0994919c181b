package com.Dorvadex.Xposed.XNotifications;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
                        return ((BitmapDrawable) packageManager.getApplicationIcon((String) packageName)).getBitmap();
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
}
