// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package android.content.res;

import android.app.ActivityThread;
import android.app.Application;
import android.util.DisplayMetrics;

/** The module's own resources, for use inside another package's process. */
public class XModuleResources extends Resources {
    @SuppressWarnings("deprecation")
    private XModuleResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Under Robolectric the running application is the module, so its assets are the module's;
     * they are used whenever an application is running. Otherwise the assets are loaded from
     * modulePath (the module's APK). Display metrics and configuration come from origRes when
     * given, else from the application, else from the system resources.
     */
    @SuppressWarnings("deprecation")
    public static XModuleResources createInstance(String modulePath, XResources origRes) {
        Resources appRes = null;
        try {
            Application app = ActivityThread.currentApplication();
            if (app != null) {
                appRes = app.getResources();
            }
        } catch (Throwable e) {
            // no Android application on this JVM
        }
        AssetManager assets;
        if (appRes != null) {
            assets = appRes.getAssets();
        } else if (modulePath != null) {
            assets = new AssetManager();
            if (assets.addAssetPath(modulePath) == 0) {
                throw new IllegalArgumentException("Cannot load module resources from " + modulePath);
            }
        } else {
            throw new IllegalStateException("No running application and no module path");
        }
        Resources base = origRes != null ? origRes : appRes != null ? appRes : Resources.getSystem();
        return new XModuleResources(assets, base.getDisplayMetrics(), base.getConfiguration());
    }
}
