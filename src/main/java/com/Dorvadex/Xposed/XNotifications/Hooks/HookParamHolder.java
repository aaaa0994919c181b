/*
 * Carries the Xposed MethodHookParam of an intercepted call, set once in the constructor, so
 * subclasses such as NotificationHookData keep it with their data.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import de.robv.android.xposed.XC_MethodHook;

public class HookParamHolder {

    private XC_MethodHook.MethodHookParam hookParam;

    public HookParamHolder(XC_MethodHook.MethodHookParam hookParam) {
        this.hookParam = hookParam;
    }

    public XC_MethodHook.MethodHookParam getHookParam() {
        return hookParam;
    }
}
