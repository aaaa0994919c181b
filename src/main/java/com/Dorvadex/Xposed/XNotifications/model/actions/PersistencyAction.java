/*
 * Holds a clearable mode that pins a notification or makes it clearable by calling
 * NotificationHelper.setClearable. The mode is stored as its plain enum name, with no JSON
 * wrapping. DoNotChange is the default, and it leaves the notification untouched and marks the
 * action inactive.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.ClearableMode;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;

public class PersistencyAction extends NotificationAction {

    private ClearableMode persistency = ClearableMode.DoNotChange;

    public PersistencyAction() {
        super(ActionType.Persistency);
    }

    public ClearableMode getPersistency() {
        return persistency;
    }

    @Override
    public void applyToNotification(Notification notification) {
        // MakeClearable passes true and Pin passes false. DoNotChange matches no case, so the
        // notification's clearable state is left as the app set it.
        switch (persistency) {
            case MakeClearable:
                NotificationHelper.setClearable(notification, true);
                break;
            case Pin:
                NotificationHelper.setClearable(notification, false);
                break;
        }
    }

    public void setPersistency(ClearableMode persistency) {
        this.persistency = persistency;
    }

    @Override
    public void setData(String data) {
        try {
            // The data must be an exact, case-sensitive constant name. "pin" fails where "Pin"
            // succeeds. Null input also fails inside valueOf. Every failure is rethrown as
            // IllegalArgumentException with the input text.
            persistency = ClearableMode.valueOf(data);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Error parsing persistency type from " + data, e);
        }
    }

    public String describe() {
        // Only the two changing modes get readable labels. DoNotChange, and any constant not
        // listed here, returns the raw enum name.
        switch (persistency) {
            case DoNotChange:
                return persistency.toString();
            case MakeClearable:
                return "Make Clearable";
            case Pin:
                return "Pin";
        }
        return persistency.toString();
    }

    @Override
    public String getData() {
        return persistency.toString();
    }

    @Override
    public boolean isActive() {
        return persistency != ClearableMode.DoNotChange;
    }
}
