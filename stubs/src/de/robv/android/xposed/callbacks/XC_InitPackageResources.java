// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed.callbacks;

import android.content.res.XResources;

/** Holder of the parameter type passed to IXposedHookInitPackageResources. */
public final class XC_InitPackageResources {
    private XC_InitPackageResources() {
    }

    /** Filled by the host (a test) before it calls handleInitPackageResources. */
    public static class InitPackageResourcesParam {
        public String packageName;
        public XResources res;

        public InitPackageResourcesParam() {
        }
    }
}
