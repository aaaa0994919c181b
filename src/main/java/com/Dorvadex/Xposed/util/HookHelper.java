package com.Dorvadex.Xposed.util;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/**
 * Helpers for Xposed method hooks.
 */
public class HookHelper
{
    public static Object callOriginal(XC_MethodHook.MethodHookParam param)
    {
        // Invokes the original (unhooked) method with the hook's arguments
        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
    }
}
