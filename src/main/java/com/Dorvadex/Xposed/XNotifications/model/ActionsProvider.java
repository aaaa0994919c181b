/*
 * Holds a show-or-hide flag for each of six action labels, read from AppSettings, and exposes the
 * flags as parallel key and value arrays. The constructor and reset fill an insertion-ordered map
 * from the settings. getKeys and getValues build their arrays from that map once and then cache
 * them. setVisibilities writes a whole array back to the settings by position and then calls
 * reset, so the map and both caches show the new values on the next read.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionsProvider {

    public static String longPressLabel = "System long press action";
    public static String muteLabel = "Mute notifications";
    public static String hideLabel = "Hide notifications";
    public static String snoozeLabel = "Snooze";
    public static String createRuleLabel = "Create Rule";
    public static String clearLabel = "Clear";

    private CharSequence[] cachedKeys;
    private boolean[] cachedValues;
    private AppSettings settings;

    /**
     * LinkedHashMap keeps the order used in loadDefaults. So getKeys()[i] and getValues()[i]
     * describe the same label: index 0 is the long press action and index 5 is clear.
     */
    private Map<CharSequence, Boolean> visibilities = new LinkedHashMap<>();
    private Logger log = new Logger("XNotifications");

    public ActionsProvider(AppSettings settings) {
        this.settings = settings;
        loadDefaults();
    }

    /**
     * Putting a key that already exists replaces its value but keeps its position, so reloading
     * after reset does not reorder the arrays.
     */
    private void loadDefaults() {
        visibilities.put(longPressLabel, settings.isSystemLongPressActionVisible());
        visibilities.put(muteLabel, settings.isMuteNotificationsVisible());
        visibilities.put(hideLabel, settings.isHideNotificationsVisible());
        visibilities.put(snoozeLabel, settings.isSnoozeVisible());
        visibilities.put(createRuleLabel, settings.isCreateRuleVisible());
        visibilities.put(clearLabel, settings.isClearNotificationVisible());
    }

    /**
     * The caches are dropped before reloading. Otherwise getKeys and getValues would keep
     * returning arrays built from the old values.
     */
    public void reset() {
        cachedKeys = null;
        cachedValues = null;
        loadDefaults();
    }

    /**
     * The array must have exactly six entries in the order of loadDefaults; for example, index 3
     * sets snooze visibility. A null or wrongly sized array is logged and changes nothing.
     */
    public void setVisibilities(boolean[] value){
        if (value == null || value.length != visibilities.size()) {
            log.logError("NotificationExtenderActionsProvider.setVisibilities - Invalid array size");
            return;
        }

        settings.setSystemLongPressActionVisible(value[0]);
        settings.setMuteNotificationsVisible(value[1]);
        settings.setHideNotificationsVisible(value[2]);
        settings.setSnoozeVisible(value[3]);
        settings.setCreateRuleVisible(value[4]);
        settings.setClearNotificationVisible(value[5]);

        reset();
    }

    /**
     * Reads the map, not the settings. A label that is not in the map counts as visible.
     */
    public boolean isVisible(CharSequence key){
        if (visibilities.containsKey(key)){
            return visibilities.get(key);
        }
        return true;
    }

    public CharSequence[] getKeys(){
        if (cachedKeys != null) {
            return cachedKeys;
        }

        Set<CharSequence> keys = visibilities.keySet();
        List<CharSequence> keysList = new ArrayList<>();
        for (CharSequence key : keys) {
            keysList.add(key);
        }

        cachedKeys = new CharSequence[keysList.size()];
        for (int i=0; i<keysList.size(); i++){
            cachedKeys[i] = keysList.get(i);
        }

        return cachedKeys;
    }

    public boolean[] getValues(){
        if (cachedValues != null) {
            return cachedValues;
        }

        ArrayList<Boolean> values = new ArrayList<>(visibilities.values());
        cachedValues = new boolean[values.size()];
        for (int i=0; i<values.size(); i++){
            cachedValues[i] = values.get(i);
        }

        return cachedValues;
    }

}
