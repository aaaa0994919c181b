// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

/** A callback that replaces the hooked member: its return value (or exception) is the call's. */
public abstract class XC_MethodReplacement extends XC_MethodHook {
    public XC_MethodReplacement() {
    }

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        try {
            param.setResult(replaceHookedMethod(param));
        } catch (Throwable t) {
            param.setThrowable(t);
        }
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
