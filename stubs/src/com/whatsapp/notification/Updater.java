/*
 * Stand-in for WhatsApp's notifications updater: made with the jid of the new message, which it
 * keeps, and three flags. WhatsApp's run() builds and posts its notification for the chats with
 * unseen messages; this one does nothing, and a caller playing WhatsApp overrides it.
 */
package com.whatsapp.notification;

public class Updater implements Runnable {
    public final String jid;

    public Updater(String jid, boolean first, boolean second, boolean third) {
        this.jid = jid;
    }

    @Override
    public void run() {
    }
}
