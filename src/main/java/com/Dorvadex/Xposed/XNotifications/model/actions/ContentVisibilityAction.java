/*
 * Stores a single "show content" flag, true by default, as the text "true" or "false".
 * applyToNotification leaves the notification untouched, so the flag takes effect only where
 * getVisible is read. The action counts as active only when content is hidden.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;

public class ContentVisibilityAction extends NotificationAction {

    private boolean visible = true;

    public ContentVisibilityAction() {
        super(ActionType.ContentVisibility);
    }

    @Override
    public void applyToNotification(Notification notification) {
        // nothing is changed on the notification object itself
    }

    @Override
    public void setData(String data) {
        // Null or empty data means visible. Otherwise only a case-insensitive "true" keeps it
        // visible, so "TRUE" gives true and "yes" or "1" give false.
        visible = TextUtils.isEmpty(data) || Boolean.parseBoolean(data);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public String describe() {
        return visible ? "Show content" : "Hide content";
    }

    @Override
    public String getData() {
        return Boolean.toString(visible);
    }

    @Override
    public boolean isActive() {
        return !visible;
    }
}
