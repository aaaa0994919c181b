// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    public static class StartupParam {
        public String modulePath;

        public StartupParam() {
        }
    }
}
