/*
 * Bundles the hook parameter of an intercepted notification call with its context, notification
 * and builder. Only the notification can be replaced after construction, through setNotification,
 * so later readers of getNotification see the replacement.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Notification;
import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;

public class NotificationHookData extends HookParamHolder {
    private Context context;
    private Notification notification;
    private Notification.Builder builder;

    public NotificationHookData(XC_MethodHook.MethodHookParam hookParam, Context context, Notification notification, Notification.Builder builder) {
        super(hookParam);
        this.context = context;
        this.notification = notification;
        this.builder = builder;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The builder is not updated along with it, so it keeps the object given at construction.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public Notification.Builder getBuilder() {
        return builder;
    }
}
