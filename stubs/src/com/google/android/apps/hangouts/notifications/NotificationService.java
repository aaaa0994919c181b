/*
 * Stand-in for Hangouts' notification service, whose onHandleIntent the module replaces
 * (HangoutsMarkAsReadHook) to take its "Mark as read" tap. It handles nothing itself.
 */
package com.google.android.apps.hangouts.notifications;

import android.app.IntentService;
import android.content.Intent;

public class NotificationService extends IntentService {
    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
