/*
 * Holds one conversation's jid, display name and avatar URL, and converts it to and from a Parcel
 * and a JSON object. Both formats keep the same three values in the order jid, display name,
 * avatar; the JSON keys are "jid", "display_name" and "avatar". The fields have no setters, so
 * values only change by building a new item.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WhatsappConversationItem implements Parcelable {
    private String jid;
    private String displayName;
    private String avatarUrl;

    public WhatsappConversationItem(String jid, String displayName, String avatarUrl) {
        this.jid = jid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Reads the three-string array that writeToParcel writes, relying on the same order: jid,
     * display name, avatar URL.
     */
    public static final Creator CREATOR = new Creator() {
        public WhatsappConversationItem createFromParcel(Parcel in) {
            String[] arr = new String[3];
            in.readStringArray(arr);
            return new WhatsappConversationItem(arr[0], arr[1], arr[2]);
        }

        public WhatsappConversationItem[] newArray(int size) {
            return new WhatsappConversationItem[size];
        }
    };

    public String getJid() {
        return jid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Returns null rather than throwing when json is null or any of the three keys is missing.
     */
    public static WhatsappConversationItem fromJson(JSONObject json) {
        WhatsappConversationItem result;

        try {
            result = new WhatsappConversationItem(
                    json.getString("jid"),
                    json.getString("display_name"),
                    json.getString("avatar")
            );
        } catch (Throwable e) {
            return null;
        }

        return result;
    }

    /**
     * Returns null instead of throwing when building the object fails.
     */
    public JSONObject toJson() {
        JSONObject result;

        try {
            result = new JSONObject();

            result.put("jid", jid);
            result.put("display_name", displayName);
            result.put("avatar", avatarUrl);
        } catch (Throwable e) {
            return null;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Produces "Name (jid)" then CRLF then the avatar URL; displayName must be non-null,
        // because new StringBuilder(null) throws NullPointerException.
        return new StringBuilder(displayName).append(" (").append(jid).append(")")
                .append("\r\n")
                .append(avatarUrl)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] { jid, displayName, avatarUrl });
    }
}
