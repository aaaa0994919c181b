package com.Dorvadex.Shared;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads app icons by package name; the subclass says how an icon is made into a bitmap.
 */
public abstract class IconLoader extends ImageLoader {
    protected IconLoader(Context context, int imageSize) {
        super(context, imageSize);
    }

    public void loadIcon(String packageName, ImageView imageView) {
        loadImage(packageName, imageView);
    }
}
