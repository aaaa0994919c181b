/*
 * Stand-in for WhatsApp's Application class (WhatsApp, the messaging app, is not here), as far as
 * the module reads it: the contacts provider it keeps, and the static list of the chats with
 * unseen messages that its notifications updater reads.
 */
package com.whatsapp;

import android.app.Application;

import java.util.ArrayList;

public class App extends Application {
    public final Contacts contacts = new Contacts();

    private static final ArrayList<String> unseenChats = new ArrayList<>();

    /** The jids of the chats with unseen messages. */
    public static ArrayList<String> getUnseenChats() {
        return unseenChats;
    }
}
