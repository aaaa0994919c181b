/*
 * Holds a VisibilityMode that is stored as its bare enum name and defaults to Show.
 * applyToNotification changes nothing on the notification, so the mode takes effect only where
 * getVisibility is read. The action counts as active for every mode except Show.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;

import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

public class VisibilityAction extends NotificationAction {

    private VisibilityMode visibility = VisibilityMode.Show;

    public VisibilityAction() {
        super(ActionType.Visibility);
    }

    public VisibilityMode getVisibility() {
        return visibility;
    }

    @Override
    public void applyToNotification(Notification notification) {
        // nothing is changed on the notification object itself
    }

    public void setVisibility(VisibilityMode visibility) {
        this.visibility = visibility;
    }

    @Override
    public void setData(String data) {
        try {
            // The input must match a constant name exactly, including case. Null or unknown text
            // fails inside valueOf and is rethrown as IllegalArgumentException with the offending
            // data.
            visibility = VisibilityMode.valueOf(data);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Error parsing visibility type from " + data, e);
        }
    }

    public String describe() {
        // ShowOnceBetweenBoots gets a spaced label. Show and any other constant fall back to the
        // enum name.
        switch (visibility) {
            case Show:
                return visibility.toString();
            case ShowOnceBetweenBoots:
                return "Show Once Between Boots";
        }
        return visibility.toString();
    }

    @Override
    public String getData() {
        return visibility.toString();
    }

    @Override
    public boolean isActive() {
        // Any mode other than Show, for example ShowOnceBetweenBoots, makes the action active.
        return visibility != VisibilityMode.Show;
    }
}
