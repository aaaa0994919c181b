/*
 * Stand-in for WhatsApp's boot receiver, which the module replaces to receive its own broadcasts
 * ("Mark as read", "Quick reply" and the reply). Any other broadcast reaches this one, which does
 * nothing.
 */
package com.whatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
