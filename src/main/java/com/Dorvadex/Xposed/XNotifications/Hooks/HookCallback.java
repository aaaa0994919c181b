/*
 * Callbacks a hook implementation supplies: handling notification hook data and results, reacting
 * to package loads, and deciding which intents and package names it handles.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.content.Context;
import android.content.Intent;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface HookCallback {

    void handleHookState(NotificationHookData hookData);

    void handleHookResult(NotificationHookParams params);

    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam);

    boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent iIntent);

    boolean isPackageAllowed(String packageName);
}
