/*
 * Maps English UI labels to user-chosen replacements. fromSettings rebuilds the table from a JSON
 * array of key and value objects stored in AppSettings, saveToSettings writes it back in the same
 * shape, and localize looks a label up with the English text as fallback. createDefault maps each
 * built-in label to itself.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.Hooks.CreateRuleActionExtender;
import com.Dorvadex.Xposed.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Localization {
    /**
     * Built-in English labels; createDefault seeds one entry per item, and the empty-value
     * fallback in fromSettings resolves against them.
     */
    private static ArrayList<String> defaultLabels = new ArrayList<String>();

    private static void onLoad(Localization loc) {
    }

    static {
        defaultLabels.add("Mark as read");
        defaultLabels.add("Mark all as read");
        defaultLabels.add("Quick reply");
        defaultLabels.add(CreateRuleActionExtender.createRuleTitle);
        defaultLabels.add("Hide notifications");
        defaultLabels.add("Mute notifications");
        defaultLabels.add("Unmute notifications");
        defaultLabels.add("Snooze");
        defaultLabels.add("Clear");
        defaultLabels.add("Always");
        defaultLabels.add("Custom...");
        defaultLabels.add("Until next boot");
        defaultLabels.add("15 Minutes");
        defaultLabels.add("30 Minutes");
        defaultLabels.add("1 Hour");
        defaultLabels.add("3 Hours");
    }

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so put and the JSON
     * loader must supply non-null strings.
     */
    private Hashtable<String, String> overrides = new Hashtable<String, String>();

    public static Localization fromSettings(AppSettings settings) {
        Localization loc = Localization.createDefault();
        try {
            String json = settings.getAppLocalizationJsonString();
            if (!TextUtils.isEmpty(json)) {
                // The loaded table starts empty rather than from the defaults; keys absent from
                // the JSON still resolve to themselves through localize.
                Localization loaded = new Localization();
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject override = arr.getJSONObject(i);
                    String key = override.getString("key");
                    String value = override.getString("value");
                    // empty values fall back to the default label
                    if (TextUtils.isEmpty(value))
                        value = loc.getOrDefault(key, key);
                    loaded.overrides.put(key, value);
                }
                onLoad(loaded);
                // Swapped in only after every entry parsed, so any JSON error leaves the caller
                // with the full default table.
                loc = loaded;
            }
        } catch (Throwable err) {
            new Logger("XNotifications").logException("Error getting app localization from settings, returning default", err);
        }
        return loc;
    }

    public static ArrayList<String> getDefaultLabels() {
        return defaultLabels;
    }

    public static void saveToSettings(Localization loc, AppSettings settings) {
        try {
            JSONArray arr = new JSONArray();
            // Hashtable key order is unspecified, so the array's order can differ between saves;
            // fromSettings does not depend on it.
            for (String key : loc.overrides.keySet()) {
                JSONObject override = new JSONObject();
                override.put("key", key);
                override.put("value", loc.overrides.get(key));
                arr.put(override);
            }
            settings.setAppLocalizationJsonString(arr.toString());
        } catch (Throwable err) {
            new Logger("XNotifications").logException("Error saving app localization to settings", err);
        }
    }

    public static Localization createDefault() {
        Localization loc = new Localization();
        for (String label : getDefaultLabels())
            loc.overrides.put(label, label);
        return loc;
    }

    public String localize(String textInEnglish) {
        return getOrDefault(textInEnglish, textInEnglish);
    }

    public void put(String key, String value) {
        overrides.put(key, value);
    }

    public String getOrDefault(String key, String defaultValue) {
        // An entry holding an empty string also yields defaultValue, e.g. getOrDefault("Clear",
        // "Clear") returns "Clear" when "Clear" maps to "".
        String value = overrides.containsKey(key) ? overrides.get(key) : defaultValue;
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

}
