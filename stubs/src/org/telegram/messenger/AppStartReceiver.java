/*
 * Stand-in for Telegram's receiver of app-start broadcasts, whose onReceive the module replaces
 * (TelegramMarkAsReadHook) to take its "Mark as read" tap. Like a plain receiver, it does nothing.
 */
package org.telegram.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
