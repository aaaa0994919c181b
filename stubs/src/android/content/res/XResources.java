// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package android.content.res;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * The resources of a hooked package. addResource only records the module resource under a new
 * id; nothing resolves that id through this object's lookups.
 */
public class XResources extends Resources {
    private final Map<Integer, AddedResource> added = new HashMap<>();
    private int nextId = 0x7e000000;

    @SuppressWarnings("deprecation")
    public XResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /** Gives the resource id of modRes a new id in this table and returns the new id. */
    public synchronized int addResource(Resources modRes, int id) {
        int newId = nextId++;
        added.put(newId, new AddedResource(modRes, id));
        return newId;
    }

    /** What addResource recorded under newId, or null. */
    public synchronized AddedResource getAddedResource(int newId) {
        return added.get(newId);
    }

    public static final class AddedResource {
        public final Resources res;
        public final int id;

        AddedResource(Resources res, int id) {
            this.res = res;
            this.id = id;
        }
    }
}
