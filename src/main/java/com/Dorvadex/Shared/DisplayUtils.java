package com.Dorvadex.Shared;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {
    /**
     * The height of the action bar in the context's theme, in pixels.
     */
    public static int getActionBarSize(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * The size of an app icon, in pixels.
     */
    public static int getIconSize(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }
}
