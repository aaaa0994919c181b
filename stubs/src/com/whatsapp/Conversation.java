/*
 * Stand-in for WhatsApp's conversation screen, which its notifications open with the extra "jid":
 * the two intents to it for a contact, by which the module finds the contact class, and the
 * onCreate and onPause that it hooks.
 */
package com.whatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Conversation extends Activity {
    public static Intent intentFor(Contact contact) {
        return new Intent().setClassName("com.whatsapp", Conversation.class.getName()).putExtra("jid", contact.jid);
    }

    public static Intent intentFor(Context context, Contact contact) {
        return new Intent(context, Conversation.class).putExtra("jid", contact.jid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
