/*
 * Stand-in for WhatsApp's service for watches, which the module starts to mark a contact read
 * ("MARK_READ") or to send a reply; here it does nothing with them.
 */
package com.whatsapp.notification;

import android.app.IntentService;
import android.content.Intent;

public class AndroidWear extends IntentService {
    public AndroidWear() {
        super("AndroidWear");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
