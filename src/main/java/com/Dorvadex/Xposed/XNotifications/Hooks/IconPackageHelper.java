/*
 * Finds the package name behind a status bar icon view. getIconPackageName reads the view's mIcon
 * object, then reads from it whichever package field findIconPackageKey found. That field name is
 * cached in a static after the first icon class that declares one. It returns an empty string when
 * the icon, the field or the value is missing or empty. canManipulateIcons is a separate probe of
 * SystemUI classes.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.Dorvadex.Xposed.XNotifications.dialogs.RateLimiter;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XposedHelpers;

public class IconPackageHelper {

    /**
     * The first name found is reused for every later icon class. It stays null while neither field
     * exists, so the lookup repeats.
     */
    private static String iconPackageField = null;

    public static String getIconPackageName(View iconView) {
        RateLimiter limiter = new RateLimiter();
        limiter.markTime();

        try {
            Object icon = XposedHelpers.getObjectField(iconView, "mIcon");
            if (icon == null) {
                return "";
            }

            String fieldName = findIconPackageKey(icon.getClass());
            if (fieldName == null) {
                return "";
            }

            Object value = XposedHelpers.getObjectField(icon, fieldName);
            if (value == null || TextUtils.isEmpty(value.toString())) {
                return "";
            }

            return value.toString();
        } finally {
            limiter.log("get icon package name");
        }
    }

    /**
     * Prefers iconPackage over pkg when a class declares both.
     */
    private static String findIconPackageKey(Class<?> cls) {
        if (TextUtils.isEmpty(iconPackageField)) {
            if (ReflectUtils.findField(cls, "iconPackage") != null) {
                iconPackageField = "iconPackage";
            } else if (ReflectUtils.findField(cls, "pkg") != null) {
                iconPackageField = "pkg";
            }
        }

        return iconPackageField;
    }

    /**
     * True when PhoneStatusBar declares mIconController, otherwise when IconMerger is a ViewGroup.
     * Any throwable is logged and gives false.
     */
    public static boolean canManipulateIcons(ClassLoader classLoader) {
        boolean result = false;
        try {
            Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");
            result = ReflectUtils.findField(cls, "mIconController") != null;

            if (!result) {
                cls = classLoader.loadClass("com.android.systemui.statusbar.phone.IconMerger");
                result = ViewGroup.class.isAssignableFrom(cls);
            }
        } catch (Throwable e) {
            new XposedLogger("XNotifications").logException("Error determining _canManipulateIcons", e);
            result = false;
        }

        return result;
    }


}
