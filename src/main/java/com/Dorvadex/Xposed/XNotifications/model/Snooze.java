/*
 * Records that notifications from one package are muted or hidden until a given time, stamped with
 * its creation time. Instances round-trip through JSON with the keys package, expiresAt, action
 * and created. Both parsing methods return null on any error, without logging. isExpired compares
 * the stored times with the current clock and with the boot time from NotificationHelper.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;

import java.util.Date;

import org.json.JSONObject;

public class Snooze {
    private String packageName;
    private long expiresAt;
    /**
     * Set when the object is built. fromJson overwrites it with the stored value, or with 0 if
     * none was stored.
     */
    private long createdAt = System.currentTimeMillis();

    public static enum SnoozeAction {
        Mute, Hide
    }

    private SnoozeAction action;

    public Snooze(String packageName, long expiresAt, Snooze.SnoozeAction action){
        this.packageName = packageName;
        this.expiresAt = expiresAt;
        this.action = action;
    }

    public static Snooze fromJsonString(String json) {
        Snooze snooze = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            snooze = fromJson(jsonObject);
        } catch (Throwable e) {
            snooze = null;
        }

        return snooze;
    }

    /**
     * package, expiresAt and action are required. A missing key, or an action name other than Mute
     * or Hide, makes the result null.
     */
    public static Snooze fromJson(JSONObject json) {
        Snooze snooze = null;
        long createdAt = 0;

        try {
            String packageName = json.getString("package");
            long expiresAt = json.getLong("expiresAt");
            String action = json.getString("action");
            if (json.has("created")) {
                createdAt = json.getLong("created");
            }

            snooze = new Snooze(packageName, expiresAt, SnoozeAction.valueOf(action));
            snooze.createdAt = createdAt;
        } catch (Throwable e) {
            snooze = null;
        }

        return snooze;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public SnoozeAction getAction() {
        return action;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * True once expiresAt is in the past, or when the snooze was created before the boot time from
     * NotificationHelper. For example, a snooze whose expiresAt is an hour ahead still counts as
     * expired if its createdAt is earlier than the boot time. A createdAt of 0 is earlier than any
     * positive boot time.
     */
    public boolean isExpired() {
        return expiresAt < new Date().getTime() ||
               getCreatedAt() < NotificationHelper.getBootTime();
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("package", packageName);
            json.put("expiresAt", expiresAt);
            json.put("action", action.toString());
            json.put("created", createdAt);
        } catch (Throwable e) {
            // A failing put yields null, which toJsonString turns into an empty string.
            json = null;
        }
        return json;
    }

    public String toJsonString() {
        JSONObject json = toJson();
        return json == null ? "" : json.toString();
    }

    @Override
    public String toString() {
        // Produces text such as "[HIDE] pkg 5000", with the action upper-cased and expiresAt as a
        // raw number.
        return "[" + action.toString().toUpperCase() + "] " + packageName + " " + expiresAt;
    }
}
