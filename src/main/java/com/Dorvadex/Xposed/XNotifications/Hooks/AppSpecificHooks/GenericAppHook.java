package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.content.Context;
import android.content.Intent;

import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The first entry of the app hooks, for packages that no specific hook covers. Nothing in the
 * module gives it an app, a setting or a job, so it takes part in nothing: it allows no package.
 */
public class GenericAppHook implements HookCallback {
    @Override
    public void handleHookState(NotificationHookData hookData) {
    }

    @Override
    public void handleHookResult(NotificationHookParams params) {
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
    }

    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean isPackageAllowed(String packageName) {
        return false;
    }
}
