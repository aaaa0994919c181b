package com.Dorvadex.Xposed.XNotifications.Hooks;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Load-package entry point of the debug log: with full debug on, it logs each package that loads.
 */
public class PackageLoadHook {

    private static String logPrefix = "";
    private static boolean debugEnabled = false;
    private static boolean traceEnabled = false;
    private Logger log = new XposedLogger("XNotifications_Debug");

    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam packageParam) {
        debugEnabled = AppSettings.getXposedReadonlySettings().isFullDebugEnabled();
        logPrefix = "[" + packageParam.packageName + "] ";
        if (debugEnabled) {
            log.debug(logPrefix + "loaded");
        }
    }
}
