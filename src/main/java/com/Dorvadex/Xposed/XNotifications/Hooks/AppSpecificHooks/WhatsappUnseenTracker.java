package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reaches WhatsApp's in-memory contacts (the jid holders kept by its contacts provider) and its
 * databases, so that notifications can be split per contact and contacts can be marked as read.
 * Everything is found by reflection from what init() is given.
 */
public class WhatsappUnseenTracker {

    private static final String WA_DATABASE_PATH = "/data/data/com.whatsapp/databases/wa.db";
    private static final String MSGSTORE_DATABASE_PATH = "/data/data/com.whatsapp/databases/msgstore.db";

    private static WhatsappUnseenTracker instance = null;

    private Logger logger = new XposedLogger("XNotifications-WhatsappUnseenTracker");

    private Field providerField = null;
    private Class<?> providerClass = null;
    private ArrayList<Method> jidGetters = new ArrayList<>();
    private Class<?> jidHolderClass = null;

    private Field contactsMapField = null;
    private Field unseenField = null;

    /**
     * In-memory counts zeroed by getContactsWithUnseen, put back once the caller has set the last
     * returned contact to 0 (see setUnseenCount).
     */
    private HashMap<String, Integer> savedCounts = new HashMap<>();
    private String restoreAfterJid = null;

    public static WhatsappUnseenTracker getInstance() {
        if (instance == null) {
            instance = new WhatsappUnseenTracker();
        }
        return instance;
    }

    /**
     * @param providerStaticField field holding WhatsApp's contacts provider, read with get(null)
     *                            (an instance field is read from the WhatsApp application instead)
     * @param providerClass       class of the provider, searched for the contacts map
     * @param jidGetters          provider methods taking a jid String and returning a jid holder
     */
    public synchronized void init(Field providerStaticField, Class<?> providerClass, ArrayList<Method> jidGetters) {
        Class<?> holderClass = jidGetters == null || jidGetters.isEmpty() ? null : jidGetters.get(0).getReturnType();

        if (holderClass != jidHolderClass || providerClass != this.providerClass) {
            contactsMapField = null;
            unseenField = null;
        }

        this.providerField = providerStaticField;
        this.providerClass = providerClass;
        this.jidGetters = jidGetters == null ? new ArrayList<Method>() : jidGetters;
        this.jidHolderClass = holderClass;

        if (providerField != null) {
            providerField.setAccessible(true);
        }

        for (Method getter : this.jidGetters) {
            getter.setAccessible(true);
        }

        logger.debug("init - provider field: " + providerField + ", provider class: " + providerClass +
                ", jid getters: " + this.jidGetters.size() + ", ready: " + isReady());
    }

    public boolean isReady() {
        return providerField != null && !jidGetters.isEmpty() && getProvider() != null;
    }

    public synchronized void reset() {
        providerField = null;
        providerClass = null;
        jidGetters = new ArrayList<>();
        jidHolderClass = null;
        contactsMapField = null;
        unseenField = null;
        savedCounts.clear();
        restoreAfterJid = null;
    }

    /**
     * Returns WhatsApp's jid holder for the jid, from the first provider jid getter that gives
     * one, or null.
     */
    public Object getContact(String jid) {
        Object provider = getProvider();

        if (provider == null || TextUtils.isEmpty(jid)) {
            logger.logError("getContact - no provider or empty jid: " + jid);
            return null;
        }

        for (Method getter : jidGetters) {
            try {
                Object contact = getter.invoke(provider, jid);

                if (contact != null) {
                    return contact;
                }
            }
            catch (Throwable e) {
                logger.logException("getContact - error invoking " + getter + " for jid: " + jid, e);
            }
        }

        return null;
    }

    /**
     * Returns wa_contacts._id of the jid, or Integer.MIN_VALUE when the jid is unknown or the
     * database cannot be read.
     */
    public long queryJidId(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return Integer.MIN_VALUE;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openWaDatabase(false);
            cursor = db.rawQuery("SELECT _id FROM wa_contacts WHERE jid = ?", new String[] { jid });

            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        catch (Throwable e) {
            logger.logException("queryJidId - error querying id of jid: " + jid, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Returns the id used in content://com.whatsapp.provider.contact/contacts/&lt;id&gt;, which is
     * the wa_contacts row id (Integer.MIN_VALUE, logged, when unknown).
     */
    public long getJidId(String jid) {
        long id = queryJidId(jid);

        if (id == Integer.MIN_VALUE) {
            logger.logError("getJidId - no contact id for jid: " + jid);
        }

        return id;
    }

    /**
     * Opens wa.db; the caller closes it.
     */
    public SQLiteDatabase openWaDatabase(boolean writable) {
        return openDatabase(WA_DATABASE_PATH, writable);
    }

    /**
     * Opens msgstore.db; the caller closes it.
     */
    public SQLiteDatabase openMsgStore(boolean writable) {
        return openDatabase(MSGSTORE_DATABASE_PATH, writable);
    }

    private SQLiteDatabase openDatabase(String path, boolean writable) {
        try {
            return SQLiteDatabase.openDatabase(path, null,
                    writable ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
        }
        catch (RuntimeException e) {
            logger.logException("Error opening database " + path, e);
            throw e;
        }
    }

    /**
     * Finds the int field of the jid holder class that holds the unseen message count: the one
     * that best agrees with the databases' unseen counts over the contacts in memory (a match on a
     * non-zero count scores, any other difference costs). Kept once found; false when no field
     * agrees, for instance when no contact has unseen messages yet.
     */
    public synchronized boolean detectUnseenField() {
        if (unseenField != null) {
            return true;
        }

        if (!isReady() || jidHolderClass == null) {
            return false;
        }

        Map<?, ?> contacts = getContactsMap();
        Map<String, Integer> dbCounts = loadUnseenCounts();

        if (contacts == null || dbCounts.isEmpty()) {
            logger.debug("detectUnseenField - no contacts map or no unseen counts in the databases");
            return false;
        }

        ArrayList<Object[]> entries = copyEntries(contacts);
        Field bestField = null;
        int bestScore = 0;

        for (Class<?> clazz = jidHolderClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() != int.class || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                try {
                    field.setAccessible(true);
                    int score = 0;

                    for (Object[] entry : entries) {
                        Integer expected = dbCounts.get(entry[0]);
                        int value = field.getInt(entry[1]);

                        if (expected == null) {
                            score -= value != 0 ? 1 : 0;
                        }
                        else {
                            score += value == expected ? 1 : -1;
                        }
                    }

                    if (score > bestScore) {
                        bestScore = score;
                        bestField = field;
                    }
                }
                catch (Throwable e) {
                    logger.logException("detectUnseenField - error reading " + field, e);
                }
            }
        }

        unseenField = bestField;
        logger.debug("detectUnseenField - unseen field: " + unseenField + ", score: " + bestScore);

        return unseenField != null;
    }

    /**
     * Returns (jid, unseen count) for every contact with unseen messages: the counts of
     * wa_contacts and chat_list, raised to the in-memory count where that is higher. All in-memory
     * counts are then set to 0, so that while the caller notifies one contact at a time every other
     * contact reads 0; they are put back after the caller sets the last returned contact to 0.
     */
    public synchronized ArrayList<Pair<String, Integer>> getContactsWithUnseen() {
        restoreSavedCounts(getContactsMap());

        Map<String, Integer> counts = loadUnseenCounts();
        Map<?, ?> contacts = getContactsMap();

        if (contacts != null && unseenField != null) {
            for (Object[] entry : copyEntries(contacts)) {
                try {
                    String jid = (String) entry[0];
                    int memoryCount = unseenField.getInt(entry[1]);

                    if (memoryCount == 0) {
                        continue;
                    }

                    Integer dbCount = counts.get(jid);

                    if (dbCount == null || memoryCount > dbCount) {
                        counts.put(jid, memoryCount);
                    }

                    savedCounts.put(jid, memoryCount);
                    unseenField.setInt(entry[1], 0);
                }
                catch (Throwable e) {
                    logger.logException("getContactsWithUnseen - error reading count of " + entry[0], e);
                }
            }
        }

        ArrayList<Pair<String, Integer>> result = new ArrayList<>();

        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            result.add(new Pair<>(count.getKey(), count.getValue()));
        }

        restoreAfterJid = result.isEmpty() ? null : result.get(result.size() - 1).first;

        if (result.isEmpty()) {
            restoreSavedCounts(contacts);
        }

        return result;
    }

    /**
     * Returns the provider's Map of jid to jid holder, or null.
     */
    public Map<?, ?> getContactsMap() {
        Object provider = getProvider();

        if (provider == null) {
            return null;
        }

        try {
            if (contactsMapField == null) {
                contactsMapField = findContactsMapField(providerClass != null ? providerClass : provider.getClass());
            }

            if (contactsMapField == null && provider.getClass() != providerClass) {
                contactsMapField = findContactsMapField(provider.getClass());
            }

            if (contactsMapField == null) {
                logger.logError("getContactsMap - no map field on " + provider.getClass());
                return null;
            }

            return (Map<?, ?>) contactsMapField.get(provider);
        }
        catch (Throwable e) {
            logger.logException("getContactsMap - error reading contacts map", e);
            return null;
        }
    }

    /**
     * Writes the in-memory unseen count of the jid's holder, taken from the map or else from the
     * provider's jid getters.
     */
    public synchronized void setUnseenCount(Map<?, ?> contactsMap, String jid, int count) {
        try {
            if (unseenField == null) {
                logger.logError("setUnseenCount - unseen field not detected");
                return;
            }

            Object contact = contactsMap == null || jid == null ? null : contactsMap.get(jid);

            if (contact == null) {
                contact = getContact(jid);
            }

            if (contact == null) {
                logger.logError("setUnseenCount - no contact for jid: " + jid);
            }
            else {
                unseenField.setInt(contact, count);
            }
        }
        catch (Throwable e) {
            logger.logException("setUnseenCount - error setting count for jid: " + jid, e);
        }

        if (count == 0 && jid != null && jid.equals(restoreAfterJid)) {
            restoreSavedCounts(contactsMap);
        }
    }

    private Object getProvider() {
        if (providerField == null) {
            return null;
        }

        try {
            if (Modifier.isStatic(providerField.getModifiers())) {
                return providerField.get(null);
            }

            Object application = WhatsappMarkAsReadHook.getApplicationInstance();

            return application == null ? null : providerField.get(application);
        }
        catch (Throwable e) {
            logger.logException("Error reading contacts provider from " + providerField, e);
            return null;
        }
    }

    /**
     * Prefers a Map&lt;String, jid holder&gt; field, else the first Map field.
     */
    private Field findContactsMapField(Class<?> clazz) {
        Field anyMapField = null;

        for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }

                field.setAccessible(true);
                Type type = field.getGenericType();

                if (type instanceof ParameterizedType &&
                        ((ParameterizedType) type).getActualTypeArguments().length == 2 &&
                        ((ParameterizedType) type).getActualTypeArguments()[0] == String.class &&
                        ((ParameterizedType) type).getActualTypeArguments()[1] == jidHolderClass) {
                    return field;
                }

                if (anyMapField == null) {
                    anyMapField = field;
                }
            }
        }

        return anyMapField;
    }

    /**
     * Unseen counts by jid from wa_contacts and chat_list (the higher one when both have the jid).
     * A table or column missing in this WhatsApp version is skipped.
     */
    private Map<String, Integer> loadUnseenCounts() {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

        readCounts(counts, false, "SELECT jid, unseen_msg_count FROM wa_contacts WHERE unseen_msg_count <> ?");
        readCounts(counts, true, "SELECT key_remote_jid, unseen_message_count FROM chat_list WHERE unseen_message_count <> ?");

        return counts;
    }

    private void readCounts(Map<String, Integer> counts, boolean msgStore, String sql) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = msgStore ? openMsgStore(false) : openWaDatabase(false);
            cursor = db.rawQuery(sql, new String[] { "0" });

            while (cursor.moveToNext()) {
                String jid = cursor.getString(0);
                int count = cursor.getInt(1);
                Integer known = counts.get(jid);

                if (!TextUtils.isEmpty(jid) && (known == null || count > known)) {
                    counts.put(jid, count);
                }
            }
        }
        catch (Throwable e) {
            logger.debug("Could not read unseen counts (" + sql + "): " + e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Copies the (String jid, non-null holder) entries, so WhatsApp may change the map meanwhile.
     */
    private ArrayList<Object[]> copyEntries(Map<?, ?> contacts) {
        ArrayList<Object[]> entries = new ArrayList<>();

        try {
            for (Map.Entry<?, ?> entry : contacts.entrySet()) {
                if (entry.getKey() instanceof String && entry.getValue() != null) {
                    entries.add(new Object[] { entry.getKey(), entry.getValue() });
                }
            }
        }
        catch (Throwable e) {
            logger.logException("Error copying contacts map", e);
        }

        return entries;
    }

    private void restoreSavedCounts(Map<?, ?> contactsMap) {
        for (Map.Entry<String, Integer> saved : savedCounts.entrySet()) {
            try {
                Object contact = contactsMap == null ? null : contactsMap.get(saved.getKey());

                if (contact != null && unseenField != null) {
                    unseenField.setInt(contact, saved.getValue());
                }
            }
            catch (Throwable e) {
                logger.logException("Error restoring unseen count of " + saved.getKey(), e);
            }
        }

        savedCounts.clear();
        restoreAfterJid = null;
    }
}
