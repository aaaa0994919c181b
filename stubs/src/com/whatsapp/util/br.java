/*
 * Stand-in for a WhatsApp utility class whose construction the module logs; it holds nothing.
 */
package com.whatsapp.util;

public class br {
}
