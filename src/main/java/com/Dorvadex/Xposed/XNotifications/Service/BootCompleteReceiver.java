/*
 * Reacts to its broadcast by logging, then having the shared SchedulerDbHelper load due tasks
 * using the receiving context.
 */
package com.Dorvadex.Xposed.XNotifications.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Dorvadex.Shared.Schedule.SchedulerDbHelper;
import com.Dorvadex.Xposed.util.Logger;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new Logger("XNotifications").debug("BootCompleteReceiver.onReceive");
        SchedulerDbHelper.getInstance().loadDueTasks(context);
    }
}
