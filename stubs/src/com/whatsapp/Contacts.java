/*
 * Stand-in for WhatsApp's contacts provider: the contacts it holds by jid, and two getters of a
 * contact by jid (the module takes a class with more than one for the provider).
 */
package com.whatsapp;

import java.util.HashMap;
import java.util.Map;

public class Contacts {
    public final Map<String, Contact> byJid = new HashMap<>();

    public Contact get(String jid) {
        return byJid.get(jid);
    }

    public Contact find(String jid) {
        return byJid.get(jid);
    }
}
