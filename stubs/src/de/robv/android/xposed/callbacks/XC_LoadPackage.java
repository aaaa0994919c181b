// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed.callbacks;

/** Holder of the parameter type passed to IXposedHookLoadPackage. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    /** Filled by the host (a test) before it calls handleLoadPackage. */
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;

        public LoadPackageParam() {
        }
    }
}
