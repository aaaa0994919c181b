/*
 * Holds the arguments of one intercepted notify call, the context, notification, id and tag,
 * together with a visibility result, so app-specific hooks can rewrite those values or mark the
 * notification hidden before the call goes on. The setters let a hook change id, tag or
 * notification, and the caller copies them back into the call's arguments afterwards.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Notification;
import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.NotificationFilter.Visibility;

import de.robv.android.xposed.XC_MethodHook;

/**
 * 主要的通知回调参数的持有类
 */
public class NotificationHookParams extends HookParamHolder {
    private String tag;
    private int notificationId;
    private Notification notification;

    private Context context;

    private Visibility result;

    public NotificationHookParams(XC_MethodHook.MethodHookParam param, Context context, Notification notification, int notificationId, String tag) {
        super(param);

        // The result starts as Nothing, so a hook that never sets it leaves the decision to the
        // regular filter.
        this.result = Visibility.Nothing;
        this.context = context;
        this.notification = notification;
        this.notificationId = notificationId;
        this.tag = tag;
    }

    public Context getContext() {
        return context;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTag() {
        return tag;
    }

    public Notification getNotification() {
        return notification;
    }

    public Visibility getResult() {
        return result;
    }

    /**
     * A hook sets Hidden here to keep the notify hooks from posting the notification.
     */
    public void setResult(Visibility result) {
        this.result = result;
    }
}
