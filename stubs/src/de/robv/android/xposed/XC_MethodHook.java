// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * A callback run around a hooked method or constructor. On a plain JVM the callbacks run when
 * the host calls the member through {@link XposedBridge#callHooked}.
 */
public abstract class XC_MethodHook {
    public XC_MethodHook() {
    }

    /** Runs before the original. Setting a result or throwable here skips the original. */
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** Runs after the original (or after the before-callbacks that skipped it). */
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The state of one call of a hooked member. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;

        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public MethodHookParam() {
        }

        public Object getResult() {
            return result;
        }

        /** Sets the result and clears the throwable; in a before-callback the original is skipped. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        /** Sets the throwable and clears the result; in a before-callback the original is skipped. */
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }
    }

    /** Handle of one registration of this callback on one member. */
    public class Unhook {
        private final Member hookedMethod;

        Unhook(Member hookedMethod) {
            this.hookedMethod = hookedMethod;
        }

        public Member getHookedMethod() {
            return hookedMethod;
        }

        /** Removes this callback from the member. */
        public void unhook() {
            XposedBridge.unhookMethod(hookedMethod, XC_MethodHook.this);
        }
    }
}
