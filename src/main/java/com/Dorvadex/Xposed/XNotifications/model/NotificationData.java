/*
 * Holds the text of one notification and moves it between three forms: a platform Notification or
 * StatusBarNotification, a JSON object used by the history log files, and display strings.
 * fromStatusBar builds on fromNotification and adds the status bar key. toJson and fromJson use
 * matching key names, so a saved entry reloads with the same fields. describe() is the identity
 * used by equals, hashCode and history de-duplication, while toString includes every text field
 * and the history timestamp.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.util.Logger;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData {
    /**
     * String fields start as "" so describe and toJson work on a fresh instance; ongoing and
     * dismissable are never written to or read from JSON, so loaded items keep false and true.
     */
    private String pkg = "";
    private int notificationId;
    private String tag = "";
    private String sbnKey = "";
    private long historyTs = 0;
    private boolean ongoing;
    private boolean dismissable = true;
    private String ticker = "";
    private String title = "";
    private String text = "";
    private String subText = "";
    private String summaryText = "";
    private String bigText = "";
    private String infoText = "";
    private ArrayList<String> lines = new ArrayList<String>();

    public static NotificationData fromNotification(Notification notification, int id, String tag, String pkgName) {
        NotificationData data = new NotificationData();
        data.setId(id);
        data.setTag(tag);
        data.setPackage(pkgName);
        // tickerText is a CharSequence; toString drops any styling, and a missing ticker becomes
        // "".
        data.setTicker(notification.tickerText != null ? notification.tickerText.toString() : "");
        // The keys below are the platform's Notification.EXTRA_* string values.
        Bundle extras = notification.extras;
        data.setTitle(getExtraString(extras, "android.title"));
        data.setText(getExtraString(extras, "android.text"));
        data.setSubText(getExtraString(extras, "android.subText"));
        data.setSummaryText(getExtraString(extras, "android.summaryText"));
        data.setBigText(getExtraString(extras, "android.bigText"));
        data.setInfoText(getExtraString(extras, "android.infoText"));
        data.setLines(getExtraStrings(extras, "android.textLines"));
        return data;
    }

    public static NotificationData fromStatusBar(StatusBarNotification statusBarNotification) {
        // getNotificationKey supplies the key here; fromNotification alone leaves sbnKey as "".
        NotificationData data = fromNotification(statusBarNotification.getNotification(), statusBarNotification.getId(), statusBarNotification.getTag(), statusBarNotification.getPackageName());
        data.setSbnKey(NotificationHelper.getNotificationKey(statusBarNotification));
        return data;
    }

    public static String getExtraString(Bundle bundle, String key) {
        // Any object type is accepted and turned into text with String.valueOf, so a styled
        // CharSequence or a number both come back as plain strings; a missing key gives "".
        Object extra = bundle.get(key);
        return extra != null ? String.valueOf(extra) : "";
    }

    public static ArrayList<String> getExtraStrings(Bundle bundle, String key) {
        Object extra = bundle.get(key);
        ArrayList<String> items = new ArrayList<String>();
        // Reflection handles any array type, such as the CharSequence[] stored for text lines;
        // null elements are skipped, and a missing or non-array extra yields an empty list.
        if (extra != null && extra.getClass().isArray()) {
            int size = Array.getLength(extra);
            for (int i = 0; i < size; i++) {
                Object item = Array.get(extra, i);
                if (item != null)
                    items.add(String.valueOf(item));
            }
        }
        return items;
    }

    public static ArrayList<NotificationData> loadAll(File file) {
        ArrayList<NotificationData> notifications = new ArrayList<NotificationData>();
        // A missing file gives an empty list without logging.
        if (!file.exists())
            return notifications;
        try {
            JSONArray arr = new JSONArray(FileUtils.readFile(file));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonNotification = arr.getJSONObject(i);
                NotificationData historyItem = NotificationData.fromJson(jsonNotification);
                notifications.add(historyItem);
            }
        } catch (Throwable err) {
            // All or nothing: one malformed entry discards the entries already parsed from this
            // file, so the caller sees an empty list instead of a partial one.
            notifications.clear();
            new Logger("XNotifications").logException("Failed getting notifications data from file " + file.getAbsolutePath(), err);
        }
        return notifications;
    }

    /**
     * Returns null rather than throwing on bad JSON, so callers must check the result.
     */
    public static NotificationData parse(String jsonData) {
        try {
            return fromJson(new JSONObject(jsonData));
        } catch (Throwable err) {
            new Logger("XNotifications").logException("Error parsing JSON to notification data", err);
            return null;
        }
    }

    /**
     * Every key is required: a missing one makes getString, getInt or getLong throw JSONException,
     * which loadAll and parse catch. Key names must stay in step with toJson.
     */
    private static NotificationData fromJson(JSONObject jsonObj) throws JSONException {
        NotificationData item = new NotificationData();
        item.setId(jsonObj.getInt("id"));
        item.setTag(jsonObj.getString("tag"));
        item.setSbnKey(jsonObj.getString("sbnKey"));
        item.setHistoryTs(jsonObj.getLong("historyTS"));
        item.setPackage(jsonObj.getString("pkg"));
        item.setTicker(jsonObj.getString("ticker"));
        item.setTitle(jsonObj.getString("title"));
        item.setText(jsonObj.getString("text"));
        item.setBigText(jsonObj.getString("big_text"));
        item.setSubText(jsonObj.getString("sub_text"));
        item.setSummaryText(jsonObj.getString("summary"));
        item.setInfoText(jsonObj.getString("info"));

        JSONArray jsonLines = jsonObj.getJSONArray("lines");
        for (int j = 0; j < jsonLines.length(); j++) {
            String line = jsonLines.getString(j);
            // getLines returns the live list, so adding to it fills this item directly.
            item.getLines().add(line);
        }
        return item;
    }

    public String getPackage() {
        return pkg;
    }

    public void setId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setHistoryTs(long ts) {
        this.historyTs = ts;
    }

    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    /**
     * Copies the given items into this object's own list, so later changes to the argument do not
     * leak in; null just clears it.
     */
    public void setLines(ArrayList<String> lines) {
        this.lines.clear();
        if (lines != null)
            this.lines.addAll(lines);
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        // null becomes "" so toJson always writes a tag string that fromJson's getString can read
        // back.
        this.tag = tag == null ? "" : tag;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public String getSbnKey() {
        return sbnKey;
    }

    public void setSbnKey(String sbnKey) {
        this.sbnKey = sbnKey == null ? "" : sbnKey;
    }

    public int getId() {
        return notificationId;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public long getHistoryTs() {
        return historyTs;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTicker() {
        return ticker;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getText() {
        return text;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getSubText() {
        return subText;
    }

    public void setBigText(String bigText) {
        this.bigText = bigText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public String getBigText() {
        return bigText;
    }

    public String getInfoText() {
        return infoText;
    }

    public ArrayList<String> getLines() {
        return lines;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    /**
     * Leaves out historyTs, subText, summaryText, infoText and the two flags, so two captures of
     * the same content compare equal whatever their history timestamp; setting historyTs in
     * HistoryManager.save therefore does not change this string.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Notification (ID=" + getId() + ", Tag=" + tag + ") :");
        sb.append("\r\nSbn Key: " + getSbnKey());
        sb.append("\r\nPackage: " + getPackage());
        sb.append("\r\nTicker: " + getTicker());
        sb.append("\r\nTitle: " + getTitle());
        sb.append("\r\nText: " + getText());
        sb.append("\r\nBig Text: " + getBigText());
        StringBuilder lines = new StringBuilder();
        // Joins lines with CRLF; an empty list gives "Lines: " with nothing after it.
        for (int j = 0; j < getLines().size(); j++) {
            if (j > 0)
                lines.append("\r\n");
            lines.append(getLines().get(j));
        }
        sb.append("\r\nLines: " + lines.toString());
        return sb.toString();
    }

    public String toEscapedString() {
        // Turns each CR and LF into the two characters backslash-r and backslash-n, so the full
        // toString output fits on one log line.
        return toString().replace("\r", "\\r").replace("\n", "\\n");
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", getId());
            jsonObj.put("tag", getTag());
            jsonObj.put("sbnKey", getSbnKey());
            jsonObj.put("historyTS", getHistoryTs());
            jsonObj.put("pkg", getPackage());
            jsonObj.put("ticker", getTicker());
            jsonObj.put("title", getTitle());
            jsonObj.put("text", getText());
            jsonObj.put("big_text", getBigText());
            jsonObj.put("sub_text", getSubText());
            jsonObj.put("summary", getSummaryText());
            jsonObj.put("info", getInfoText());
            JSONArray jsonLines = new JSONArray();
            // Line order is kept so fromJson rebuilds the list unchanged.
            for (String line : getLines())
                jsonLines.put(line);
            jsonObj.put("lines", jsonLines);
            return jsonObj;
        } catch (Throwable err) {
            new Logger("XNotifications").logException("Error creating JSON from notification data", err);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // Equality rests only on describe(), so it ignores the fields describe leaves out; any
        // other type falls back to Object.equals.
        return o instanceof NotificationData ? describe().equals(((NotificationData) o).describe()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Consistent with equals since both use describe(); each call rebuilds the string, so
        // hashing is not cheap.
        return describe().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Notification (ID=" + getId() + ", Tag=" + tag + ") :");
        sb.append("\r\nSbn Key: " + getSbnKey());
        sb.append("\r\nHistory TS: " + getHistoryTs());
        sb.append("\r\nPackage: " + getPackage());
        sb.append("\r\nTicker: " + getTicker());
        sb.append("\r\nTitle: " + getTitle());
        sb.append("\r\nText: " + getText());
        sb.append("\r\nSub Text: " + getSubText());
        sb.append("\r\nSummary Text: " + getSummaryText());
        sb.append("\r\nBig Text: " + getBigText());
        sb.append("\r\nInfo Text: " + getInfoText());
        StringBuilder lines = new StringBuilder();
        for (int j = 0; j < getLines().size(); j++) {
            if (j > 0)
                lines.append("\r\n");
            lines.append(getLines().get(j));
        }
        sb.append("\r\nLines: " + lines.toString());
        return sb.toString();
    }

}
