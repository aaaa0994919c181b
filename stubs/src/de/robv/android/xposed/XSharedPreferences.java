// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read-only view of another package's preferences file, in the standard SharedPreferences XML
 * format. The file is the running application's shared_prefs/name.xml when an application is
 * running (under Robolectric, the module itself), else /data/data/pkg/shared_prefs/name.xml.
 */
public class XSharedPreferences implements SharedPreferences {
    private final File file;
    private Map<String, Object> map = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        File dataDir = null;
        try {
            Application app = ActivityThread.currentApplication();
            if (app != null) {
                dataDir = app.getDataDir();
            }
        } catch (Throwable e) {
            // no Android application on this JVM
        }
        if (dataDir == null) {
            dataDir = new File("/data/data/" + packageName);
        }
        file = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
        // This stub loads synchronously in the constructor, whereas Xposed starts the load on a
        // background thread and makes the getters wait for it.
        reload();
    }

    /** Makes the file readable by everyone; returns false if it is missing or could not be. */
    public boolean makeWorldReadable() {
        return file.exists() && file.setReadable(true, false);
    }

    /** Reads the file again; a missing or unreadable file gives no values. */
    public synchronized void reload() {
        // This stub re-reads the file on every call, whereas Xposed's reload reads it again only
        // when the file has changed since the last load.
        Map<String, Object> values = new HashMap<>();
        if (file.canRead()) {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
                NodeList nodes = root.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) nodes.item(i);
                        values.put(e.getAttribute("name"), readValue(e));
                    }
                }
            } catch (Exception e) {
                XposedBridge.log("Cannot read preferences " + file + ": " + e);
                values.clear();
            }
        }
        map = values;
    }

    private static Object readValue(Element e) {
        String value = e.getAttribute("value");
        switch (e.getTagName()) {
            case "string":
                return e.getTextContent();
            case "int":
                return Integer.valueOf(value);
            case "long":
                return Long.valueOf(value);
            case "float":
                return Float.valueOf(value);
            case "boolean":
                return Boolean.valueOf(value);
            case "set":
                Set<String> set = new HashSet<>();
                NodeList items = e.getElementsByTagName("string");
                for (int i = 0; i < items.getLength(); i++) {
                    set.add(items.item(i).getTextContent());
                }
                return set;
            case "null":
                return null;
            default:
                throw new IllegalArgumentException("Unknown preference type: " + e.getTagName());
        }
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(map);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        String v = (String) map.get(key);
        return v != null ? v : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> v = (Set<String>) map.get(key);
        return v != null ? v : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Integer v = (Integer) map.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Long v = (Long) map.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Float v = (Float) map.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Boolean v = (Boolean) map.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    /** Read-only: always throws UnsupportedOperationException. */
    @Override
    public Editor edit() {
        throw new UnsupportedOperationException("read-only");
    }

    /** Not supported: always throws UnsupportedOperationException. */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("listeners are not supported");
    }

    /** Not supported: always throws UnsupportedOperationException. */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("listeners are not supported");
    }
}
