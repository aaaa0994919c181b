/*
 * Stand-in for WhatsApp's contact (a jid holder): the jid and its count of unseen messages, read
 * from a row of wa.db's wa_contacts table.
 */
package com.whatsapp;

import android.database.Cursor;

public class Contact {
    public final String jid;
    public int unseen;

    public Contact(Cursor row) {
        jid = row.getString(row.getColumnIndexOrThrow("jid"));
        unseen = row.getInt(row.getColumnIndexOrThrow("unseen_msg_count"));
    }
}
