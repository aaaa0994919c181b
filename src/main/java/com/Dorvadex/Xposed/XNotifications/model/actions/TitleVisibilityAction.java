/*
 * Stores a single "show title" flag, true by default, serialized as "true" or "false".
 * applyToNotification leaves the notification alone, so the flag matters only where getVisible is
 * read. The action is active only when the title is hidden.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;

public class TitleVisibilityAction extends NotificationAction {

    private boolean visible = true;

    public TitleVisibilityAction() {
        super(ActionType.TitleVisibility);
    }

    @Override
    public void applyToNotification(Notification notification) {
        // nothing is changed on the notification object itself
    }

    @Override
    public void setData(String data) {
        // Null or empty data means visible. Any other text except a case-insensitive "true", such
        // as "false" or "off", hides the title.
        visible = TextUtils.isEmpty(data) || Boolean.parseBoolean(data);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public String describe() {
        return visible ? "Show title" : "Hide title";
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
