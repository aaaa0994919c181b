/*
 * Acts as the Xposed entry point and wires module-wide hooks into every loaded package. At zygote
 * startup it records the module path and loads preferences. When resources are initialised, it
 * injects one module drawable into WhatsApp using that path. On each package load, it runs the
 * app-specific hooks that accept the package, then the status bar, notification manager, builder
 * and package-load hooks in that order.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.content.res.XModuleResources;
import android.util.Log;

import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.EmailMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GenericAppHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GmailHooks;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GoogleMessengerMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.HangoutsMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.TelegramMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.ReflectUtils;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;

public class Hook implements IXposedHookInitPackageResources, IXposedHookLoadPackage, IXposedHookZygoteInit {
    private NotificationManagerHooks _notificationManagerHook = new NotificationManagerHooks();
    private StatusBarHook _sbHook = new StatusBarHook();
    private NotificationBuilderHooks _builderHook = new NotificationBuilderHooks();
    private LoggingHelper _loggingHelper = new LoggingHelper();
    private PackageLoadHook _debugHook = new PackageLoadHook();

    /**
     * Set in initZygote and read by handleInitPackageResources, so resource injection depends on
     * zygote init having run first.
     */
    public static String MODULE_PATH = null;
    public static int resID = 0;
    /**
     * Filled once in the static block in a fixed order, which is also the order handleLoadPackage
     * consults the hooks.
     */
    private static ArrayList<HookCallback> _appSpecificHooks = new ArrayList<>();

    static {
        _appSpecificHooks.add(new GenericAppHook());
        _appSpecificHooks.add(new HangoutsMarkAsReadHook());
        _appSpecificHooks.add(new GoogleMessengerMarkAsReadHook());
        _appSpecificHooks.add(new GmailHooks());
        _appSpecificHooks.add(new EmailMarkAsReadHook());
        _appSpecificHooks.add(new TelegramMarkAsReadHook());
        _appSpecificHooks.add(new WhatsappMarkAsReadHook());
    }

    /**
     * Returns the shared list itself, so any caller sees, and can alter, the same instance the
     * load loop iterates.
     */
    public static ArrayList<HookCallback> getAppSpecificHooks() {
        return _appSpecificHooks;
    }

    @Override
    public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) {
        try {
            // The package name is compared case-insensitively, and only this package gets the
            // extra drawable.
            if (resparam.packageName.equalsIgnoreCase("com.whatsapp")) {
                XModuleResources modRes = XModuleResources.createInstance(MODULE_PATH, resparam.res);
                // The id returned for the drawable inside WhatsApp's resource table is kept in the
                // public static resID. It stays 0 until this succeeds.
                resID = resparam.res.addResource(modRes, R.drawable.ic_check_all_grey);
                Log.d("XNotifications", "Resource added: " + resID);
            }
        } catch (Throwable e) {
            // Any failure is logged with its stack text instead of propagating out of the resource
            // callback.
            Log.e("XNotifications", "Error in handleInitPackageResources\\r\\n" + ReflectUtils.exceptionToString(e));
        }

    }

    @Override
    public void handleLoadPackage (XC_LoadPackage.LoadPackageParam lpparam) {
        // Each app-specific hook decides for itself through isPackageAllowed. More than one hook
        // can act on the same package.
        for (HookCallback call : _appSpecificHooks)
        {
            if (call.isPackageAllowed(lpparam.packageName))
            {
                call.handleLoadPackage(lpparam);
            }
        }

        // These four hooks are invoked for every package regardless of the filter above, each
        // receiving the same load parameters.
        _sbHook.hookSystemUi(lpparam);
        _notificationManagerHook.hookNotifications(lpparam);
        _builderHook.hookBuilder(lpparam);
        _debugHook.handleLoadPackage(lpparam);

    }

    @Override
    public void initZygote(StartupParam startupParam) {
        MODULE_PATH = startupParam.modulePath;

        try {
            // Called for its side effect of loading the module preferences early. A failure here
            // is only logged, so startup continues.
            AppSettings.getXposedPreferences();
        } catch (Throwable e) {
            Log.e("XNotifications", "Error in initZygote:\\r\\n" + ReflectUtils.exceptionToString(e, true));
        }
    }
}
