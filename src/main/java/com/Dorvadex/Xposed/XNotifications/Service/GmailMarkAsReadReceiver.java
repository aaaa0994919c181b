/*
 * Turns a broadcast carrying Gmail conversation ids and an account name into a launch of
 * GmailMarkAsReadTransparentActivity. It first closes system dialogs, then logs and shows a toast
 * with the received values.
 */
package com.Dorvadex.Xposed.XNotifications.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class GmailMarkAsReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        String conversationUri = intent.getStringExtra("conversationId");
        String accountName = intent.getStringExtra("accountName");
        String logTag = intent.getStringExtra("logTag");
        // A default tag guarantees the activity a non-null logTag extra, which its initFromIntent
        // needs.
        if (TextUtils.isEmpty(logTag))
            logTag = "XNotifications-GoogleMailMarkAsReadHookBase";
        String message = "In Gmail BroadcastReceiver, conversationUri: " + conversationUri + ", account: " + accountName;
        Log.d(logTag, message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Intent launchIntent = new Intent(context, GmailMarkAsReadTransparentActivity.class);
        // NEW_TASK is required because the activity is started from a receiver context, not from
        // an activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty or missing id is replaced with marker text, so the extra is never null.
        launchIntent.putExtra("conversationId", TextUtils.isEmpty(conversationUri) ? "not extracted" : conversationUri);
        launchIntent.putExtra("accountName", accountName);
        launchIntent.putExtra("logTag", logTag);

        context.getApplicationContext().startActivity(launchIntent);
    }
}
