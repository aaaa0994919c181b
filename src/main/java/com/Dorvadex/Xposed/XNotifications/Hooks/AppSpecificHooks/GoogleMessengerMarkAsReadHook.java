/*
 * Adds a mark-as-read action to Google Messenger notifications when the integration setting is on.
 * For each posted notification, handleHookResult takes the read PendingIntent from the car
 * extender's unread conversation. It passes that intent and ACTION_ADDED_KEY to
 * GmailMarkAsReadHook.addMarkAsReadAction. The other callbacks do nothing.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Adds "Mark as read" to Google Messenger's conversation notifications. Messenger hands its own
 * mark-as-read intent to car displays (the car extender's unread conversation); the action sends
 * that intent.
 */
public class GoogleMessengerMarkAsReadHook implements HookCallback {
    private static final String ACTION_ADDED_KEY = "GOOGLE_MESSENGER_MARK_AS_READ_HOOK_KEY";

    private Logger logger = new XposedLogger("XNotifications-GoogleMessengerMarkAsReadHook");

    @Override
    public void handleHookState(NotificationHookData hookData) {
    }

    @Override
    public void handleHookResult(NotificationHookParams hookParams) {
        AppSettings settings = AppSettings.getXposedReadonlySettings();
        Notification notification = hookParams.getNotification();
        // Returns with the notification untouched when the setting is off or the extras already
        // hold true under ACTION_ADDED_KEY.
        if (!settings.isGoogleMessengerNotificationsIntegrationEnabled()
                || notification.extras.getBoolean(ACTION_ADDED_KEY, false)) {
            return;
        }

        try {
            NotificationCompat.CarExtender.UnreadConversation conversation =
                    new NotificationCompat.CarExtender(notification).getUnreadConversation();
            // A notification with no unread conversation, or a conversation with no read intent,
            // has nothing to send, so no action is added.
            PendingIntent readIntent = conversation == null ? null : conversation.getReadPendingIntent();
            if (readIntent == null) {
                return;
            }

            GmailMarkAsReadHook.addMarkAsReadAction(hookParams, settings, readIntent, ACTION_ADDED_KEY);
        } catch (Throwable e) {
            // Any failure, including one inside addMarkAsReadAction, is logged here and does not
            // propagate to the caller of handleHookResult.
            logger.logException("Error adding the mark as read action", e);
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
    }

    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean isPackageAllowed(String packageName) {
        // The package name is matched ignoring case, so any casing of the Messages package
        // qualifies.
        return "com.google.android.apps.messaging".equalsIgnoreCase(packageName);
    }
}
