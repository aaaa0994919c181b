/*
 * Declares a debug logger tagged XNotifications_Debug and static logging settings, an empty prefix
 * and debug and trace flags off by default, next to a handleLoadPackage entry point that takes the
 * Xposed load parameter.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class PackageLoadHook {

    private static String logPrefix = "";
    private static boolean debugEnabled = false;
    private static boolean traceEnabled = false;
    private Logger log = new XposedLogger("XNotifications_Debug");

    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam packageParam) {
    }
}
