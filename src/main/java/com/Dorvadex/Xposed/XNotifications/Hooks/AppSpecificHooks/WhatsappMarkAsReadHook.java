/*
 * Adds mark-as-read and quick-reply actions to notifications posted by the com.whatsapp package,
 * and carries out those actions inside that app's process. While a notification is built,
 * handleHookState attaches actions whose PendingIntents broadcast to com.whatsapp.BootReceiver
 * with a JSON list of conversation items and a type extra. hookBootReceiver replaces that
 * receiver's onReceive, so these marked broadcasts go to clearNotifications, the quick-reply
 * dialog or WhatsappQuickReplyHook, while all other broadcasts reach the original code. initHooks
 * finds the app's jid holder class, a contact source and a refresh method by reflective signature
 * matching, keeps them in static fields shared by every call, and resets them when a step fails.
 * After posting, handleHookResult rewrites popup and reply actions and copies mark-as-read into
 * the wearable extras; shouldHandleIntent shows a conversation picker in the status bar and
 * broadcasts the picked chats back.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;
import com.Dorvadex.Xposed.XNotifications.dialogs.PopupHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HookCallback. handleLoadPackage installs the in-app hooks, handleHookState edits a
 * notification while it is built, handleHookResult works on it once posted, and shouldHandleIntent
 * and isPackageAllowed filter what it reacts to. Most discovered state is static, so it lasts
 * across calls in the same process.
 */
public class WhatsappMarkAsReadHook implements HookCallback {

    /**
     * Extra key used in two places. On broadcast intents it carries the per-notification UUID, and
     * in the built notification's extras it records that same UUID. shouldHandleIntent reuses it
     * when it resends picked conversations.
     */
    private static final String WA_MARK_AS_READ_ACTION_UUID = "WA_MARK_AS_READ_ACTION_UUID";

    /**
     * Boolean flag put into the notification's extras once actions were added. handleHookState
     * returns early when it is already true, so building the same notification again does not
     * stack duplicate actions.
     */
    private static final String WA_ADDED_MARK_AS_READ_ACTION_JID = "WA_ADDED_MARK_AS_READ_ACTION_JID";
    /**
     * On broadcast intents this key carries a JSON array of conversation items (see serializeItems
     * and parseItems). In notification extras it holds the single jid string written by
     * handleHookState, which rewriteNotificationActions reads back.
     */
    private static final String JID_TO_MARK_AS_READ = "JID_TO_MARK_AS_READ";

    /**
     * Type the app uses for a resolved contact. initHooks finds it once, and findJidGetters,
     * refresh-method matching and isReady all need it. Null means initialisation has not
     * succeeded.
     */
    private static Class<?> jidHolderClass = null;
    /**
     * Method in the app class that initHooks matched by signature. When it is null, markAsRead
     * falls back to internalRefresh.
     */
    private static Method refreshMethod = null;

    /**
     * Values of the type extra. isValidIntentType accepts only these three, compared
     * case-insensitively.
     */
    private static final String MARK_AS_READ_INTENT_TYPE = "MARK_AS_READ";
    private static final String QUICK_RESPONSE_INTENT_TYPE = "QUICK_RESPONSE";
    private static final String QUICK_RESPONSE_RESULT_INTENT_TYPE = "QUICK_RESPONSE_RESULT";

    /**
     * Extra keys on broadcasts sent to com.whatsapp.BootReceiver. The boolean marks a broadcast as
     * built here, and the type picks the branch in the replaced onReceive.
     */
    private static final String IS_FAKE_BOOT_RECEIVER_BROADCAST_KEY = "isFakeBootReceiverBroadcast";
    private static final String FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY = "FakeBootReceiverBroadcastType";

    /**
     * Set in the Application.onCreate hook. applicationInstance is the receiver when the found
     * refresh method is an instance method. appContext, which the BootReceiver hook also
     * overwrites, is the context for internalRefresh's PendingIntent.
     */
    public static Object applicationInstance = null;
    public static Context appContext = null;

    /**
     * Instance and class of the app's contact source. resetState keeps the class, so later init
     * calls skip the package scan. The instance is the value the tracker is initialised from.
     */
    private static Object contactsProvider = null;
    private static Class contactsProviderClass = null;

    private static Hashtable<String, Notification.Action> actionLabelCache = new Hashtable<>();

    /**
     * Receives the conversations a mark-as-read request applies to. dispatchItems calls it once
     * per request, possibly with an empty array.
     */
    private interface ItemsCallback {
        void onItems(WhatsappConversationItem[] conversationItems);
    }

    private static BroadcastReceiver bootReceiver = null;

    /**
     * The tag becomes XNotifications-WhatsappMarkAsReadHook, since getLogTag returns a string with
     * no spaces to replace.
     */
    private Logger logger = new XposedLogger("XNotifications-" + getLogTag().replace(" ", "_"));

    /**
     * Builds the action that broadcasts a mark-as-read request to BootReceiver. With a jid, passed
     * in or read from extras, it targets that one chat. When the content intent opens the home
     * screen and no jid was passed, it asks to mark all chats by carrying an empty item list,
     * which dispatchItems later expands from the databases. Returns null without a context, or
     * when a conversation notification yields no jid.
     */
    private Notification.Action buildMarkAsReadAction(String jid, Intent intent, Context context,
                                                       Notification notification, String uuid,
                                                       boolean opensHome,
                                                       Localization localization) {
        if (context == null) {
            return null;
        }

        // Intent extras come first; the notification's own extras are used only when the intent is
        // null or has no extras.
        Bundle unwrappedExtras = intent == null ? null : intent.getExtras();

        if (unwrappedExtras == null) {
            unwrappedExtras = notification.extras;
        }

        // A home-screen notification always gets an empty string here, so it falls through to the
        // mark-all branch below.
        if (TextUtils.isEmpty(jid)) {
            jid = !opensHome && unwrappedExtras != null ? unwrappedExtras.getString("jid") : "";
        }

        if (TextUtils.isEmpty(jid) && !opensHome) {
            logger.logError(getLogTag() + " - getMarkAsReadAction - could not extract target contact/s");

            return null;
        }

        // The request code is the chat's id times five, so each chat gets its own PendingIntent
        // under FLAG_UPDATE_CURRENT. A chat id of 7 gives code 35, while mark-all keeps hash 0 and
        // code 0. The +1 and +2 offsets in createQuickReplyAction and rewriteNotificationActions
        // keep the same chat's other actions from replacing this one.
        int hash = 0;
        Intent markAsReadIntent = null;
        String title = null;

        if (!TextUtils.isEmpty(jid)) {
            markAsReadIntent = buildMarkAsReadIntent(jid, uuid);
            title = localization.localize("Mark as read");
            hash = (int) WhatsappUnseenTracker.getInstance().queryJidId(jid);
            // If the id cast to int is Integer.MIN_VALUE, it becomes 0. The other request-code
            // computations do the same.
            hash = hash == Integer.MIN_VALUE ? 0 : hash;
        }
        else {
            // An empty item list serialises to an empty JSON array, and dispatchItems treats that
            // as mark all.
            markAsReadIntent = buildBootReceiverIntent(new ArrayList<>(), uuid);
            title = localization.localize("Mark all as read");
        }

        PendingIntent pi = PendingIntent.getBroadcast(context, hash * 5,
                markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The icon is looked up by name inside the com.whatsapp package. getIdentifier returns 0
        // when no such drawable exists, and that 0 is passed to the action as is.
        int resId = context.getResources().getIdentifier("msg_status_client_received",
                "drawable", "com.whatsapp");

        logger.debug("Res id: " + resId);

        Notification.Action action = new Notification.Action(resId, title, pi);
        logger.verbose(getLogTag() + " - mark as read action created");

        return action;
    }

    /**
     * Appends newActions to the notification. On API 20 and later, the actions go onto the builder
     * and the hooked builder method is run again through invokeOriginalMethod with no arguments.
     * That returns a fresh Notification without re-entering the hooks. Earlier versions copy the
     * existing actions into a longer array and write it back to the same object.
     */
    private Notification addActions(Notification notification, NotificationHookData hookData,
                                    ArrayList<Notification.Action> newActions) {
        if (!newActions.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                for (Notification.Action action: newActions) {
                    hookData.getBuilder().addAction(action);
                }
                notification = (Notification) XposedBridge.invokeOriginalMethod(hookData.getHookParam().method,
                        hookData.getHookParam().thisObject,
                        null);
            }
            else {
                Notification.Action[] extendedActions = extendActions(notification,
                        newActions.size());

                // Example: two existing actions plus one new one give an array of three, and the
                // new action lands at index 3 - 1 + 0 = 2.
                for (int i = 0; i < newActions.size(); i++) {
                    extendedActions[extendedActions.length - newActions.size() + i] =
                            newActions.get(i);
                }

                notification.actions = extendedActions;
            }
        }

        return notification;
    }

    /**
     * Intent for when the quick-reply dialog closes. It starts from the mark-as-read intent for
     * jid, switches the type to quick response result and sets the dismiss flag, so the
     * BootReceiver hook runs clearNotifications for that jid.
     */
    public static Intent createDismissIntent(Context context, String jid) {
        Intent intent = buildMarkAsReadIntent(jid, UUID.randomUUID().toString());

        intent.putExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY, QUICK_RESPONSE_RESULT_INTENT_TYPE);
        intent.putExtra("JID_TO_QUICK_RESPONSE_KEY", jid);
        intent.putExtra("IS_QUICK_REPLY_DIALOG_DISMISS_KEY", true);

        return intent;
    }

    /**
     * Like createDismissIntent, but carries the typed text instead of the dismiss flag. The
     * BootReceiver hook sends it through WhatsappQuickReplyHook.sendQuickReply when both jid and
     * text are non-empty.
     */
    public static Intent createQuickResponseResultIntent(Context context, String jid, String text) {
        Intent intent = buildMarkAsReadIntent(jid, UUID.randomUUID().toString());

        intent.putExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY, QUICK_RESPONSE_RESULT_INTENT_TYPE);
        intent.putExtra("JID_TO_QUICK_RESPONSE_KEY", jid);
        intent.putExtra("QUICK_RESPONSE_MESSAGE_KEY", text);

        return intent;
    }

    /**
     * Wraps one jid into a one-item list with empty display name and avatar, then builds the
     * standard BootReceiver intent. The quick-reply and dismiss intents also start from this and
     * override the type extra.
     */
    private static Intent buildMarkAsReadIntent(String jid, String uuid) {
        ArrayList<WhatsappConversationItem> jids = new ArrayList<>();
        jids.add(new WhatsappConversationItem(jid, "", ""));

        return buildBootReceiverIntent(jids, uuid);
    }

    /**
     * Turns the items into a JSON array string, skipping items whose toJson returns null. Any
     * exception yields "[]", which parseItems reads back as an empty list.
     */
    private static String serializeItems(ArrayList<WhatsappConversationItem> arrayList) {
        JSONArray result = new JSONArray();
        String serialized;

        try {
            for (WhatsappConversationItem item: arrayList) {
                JSONObject json = item.toJson();

                if (json != null) {
                    result.put(json);
                }
            }

            serialized = result.toString();
        }
        catch (Throwable ignored) {
            serialized = new JSONArray().toString();
        }

        return serialized;
    }

    /**
     * Finds a public static method that takes one Context-typed parameter and returns the class
     * itself. initHooks calls it with the app context to get the instance. With no match it
     * returns null, and fetchContactsProvider is tried instead.
     */
    private Method findContactsProviderFactory(Class<?> contactsProviderClass) {
        for (Method method : contactsProviderClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) &&
                    Modifier.isPublic(method.getModifiers()) &&
                    method.getReturnType().equals(contactsProviderClass) &&
                    method.getParameterTypes().length == 1 &&
                    Context.class.isAssignableFrom(method.getParameterTypes()[0])) {
                return method;
            }
        }

        return null;
    }

    /**
     * Collects every chat with a nonzero unseen count. It reads wa_contacts first (jid plus
     * display name), then chat_list in the message store, where the jid also serves as the display
     * name. Items from both queries are appended without merging. Each avatar path is Avatars/
     * plus the jid plus .j under the app's files dir.
     */
    private ArrayList<WhatsappConversationItem> loadUnseenConversations(Context context) {
        SQLiteDatabase db = WhatsappUnseenTracker.getInstance().openWaDatabase(false);
        Cursor cursor = null;

        ArrayList<WhatsappConversationItem> result = new ArrayList<>();

        try {
            cursor = db.rawQuery("SELECT jid, display_name FROM wa_contacts WHERE " +
                    "unseen_msg_count <> ?", new String[] { "0" });

            while (cursor.moveToNext()) {
                result.add(new WhatsappConversationItem(
                        cursor.getString(0), cursor.getString(1),
                                new File(context.getFilesDir(), "Avatars/" + cursor.getString(0) + ".j")
                                        .getAbsolutePath()));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            // The finally block closes the cursor and the database even when the query throws, so
            // the exception reaches the caller without leaving the handle open.
            db.close();
        }

        db = WhatsappUnseenTracker.getInstance().openMsgStore(false);
        cursor = null;

        try {
            cursor = db.rawQuery("SELECT key_remote_jid FROM chat_list WHERE " +
                    "unseen_message_count <> ?", new String[]{"0"});

            while (cursor.moveToNext()) {
                result.add(new WhatsappConversationItem(
                        cursor.getString(0), cursor.getString(0),
                                new File(context.getFilesDir(), "Avatars/" + cursor.getString(0) + ".j")
                                        .getAbsolutePath()));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return result;
    }

    /**
     * Marks each target chat read and cancels its notification, using the jid as tag and the
     * chat's id as notification id. It then also cancels the untagged notification with id
     * Integer.MAX_VALUE. An empty target list only logs and returns, so nothing is cancelled.
     */
    private void clearNotifications(final Context context, Intent intent) {
        dispatchItems(context, intent, new ItemsCallback() {
            @Override
            public void onItems(WhatsappConversationItem[] conversationItems) {
                if (conversationItems.length == 0) {
                    logger.logError(getLogTag() + " no JID with unseen messages found");
                    return;
                }

                NotificationManager mgr = (NotificationManager) (context.
                        getSystemService(Context.NOTIFICATION_SERVICE));

                for (WhatsappConversationItem item: conversationItems) {
                    markAsRead(item.getJid());
                    int id = (int) WhatsappUnseenTracker.getInstance().queryJidId(
                            item.getJid());
                    mgr.cancel(item.getJid(), id);
                }

                mgr.cancel(Integer.MAX_VALUE);
            }
        });
    }

    /**
     * Uses the items serialized into the intent when there are any. An empty or unparsable list,
     * such as the mark-all action sends, falls back to every chat the databases report as unseen.
     */
    private void dispatchItems(Context context, Intent enclosingIntent, ItemsCallback callback) {
        ArrayList<WhatsappConversationItem> conversationItems = parseItems(
                enclosingIntent.getStringExtra(JID_TO_MARK_AS_READ));

        if (!conversationItems.isEmpty()) {
            callback.onItems(conversationItems.toArray(new WhatsappConversationItem[
                    conversationItems.size()]));
            return;
        }

        conversationItems = loadUnseenConversations(context);

        callback.onItems(conversationItems.toArray(new WhatsappConversationItem[
                conversationItems.size()]));
    }

    /**
     * Stores the class name in the per-version cache. Null is stored as an empty string, which
     * loadCachedContactsProviderClass treats as no cache.
     */
    private void cacheContactsProviderClass(Context context, Class contactsProviderClass) {
        saveCachedContactsProviderClass(context, contactsProviderClass == null ? "" :
                contactsProviderClass.getName());
    }

    /**
     * Resolves, in order, the jid holder class, the tracker's contact source and the refresh
     * method, then initialises quick reply. It is called from Application.onCreate, from the
     * BootReceiver hook and on every notification build, so each step reuses what the static
     * fields already hold. A failed jid-holder or tracker step resets state and returns before
     * quick reply is set up. A thrown error also resets, but quick reply is still attempted.
     */
    private void initHooks(Context context, ClassLoader classLoader) {
        try {
            // Only logs the intents the app's AndroidWear service receives; the original method
            // still runs.
            XposedHelpers.findAndHookMethod(classLoader.loadClass(
                    "com.whatsapp.notification.AndroidWear"), "onHandleIntent",
                    Intent.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            super.beforeHookedMethod(param);

                            try {
                                logger.debug(ReflectUtils.intentToString(
                                        ((Intent) param.args[0]),
                                        "Android wear intent", true));
                            }
                            catch (Throwable ignored) {
                                logger.debug("Error in onHandleIntent hook");
                            }
                        }
                    });
        }
        catch (Throwable e) {
            logger.logException("Error hooking AndroidWear", e);
        }

        try {
            if (jidHolderClass == null) {
                try {
                    //resolve jid holder class from "com.whatsapp.ConversationsFragment"
                    Class<?> conversationsFragmentClass = classLoader.loadClass("com.whatsapp.ConversationsFragment");

                    // First lookup: a non-public instance method returning DialogFragment whose
                    // two parameters end in DialogFragment. Its first parameter type is taken as
                    // the jid holder. Types are matched by simple name, ignoring case.
                    for (Method method : conversationsFragmentClass.getDeclaredMethods()) {
                        if (!Modifier.isPublic(method.getModifiers()) &&
                                !Modifier.isStatic(method.getModifiers()) &&
                                !Modifier.isAbstract(method.getModifiers()) &&
                                !Modifier.isNative(method.getModifiers()) &&
                                method.getReturnType().getSimpleName().equalsIgnoreCase("DialogFragment") &&
                                method.getParameterTypes().length == 2 &&
                                method.getParameterTypes()[1].getSimpleName().equalsIgnoreCase("DialogFragment")) {
                            jidHolderClass = method.getParameterTypes()[0];
                            break;
                        }
                    }

                }
                catch (Throwable e) {

                    //resolve jid holder class from "com.whatsapp.Conversation"
                    logger.debug("ConversationsFragment class not found, trying Conversation class");
                    Class<?> conversationClass = classLoader.loadClass("com.whatsapp.Conversation");

                    // Candidates are the parameter types of public static methods of Conversation
                    // that take one non-String argument and return an Intent.
                    HashSet<Class> candidateClasses = new HashSet<>();

                    for (Method method : conversationClass.getDeclaredMethods()) {
                        if (Modifier.isPublic(method.getModifiers()) &&
                                Modifier.isStatic(method.getModifiers()) &&
                                !Modifier.isAbstract(method.getModifiers()) &&
                                !Modifier.isNative(method.getModifiers()) &&
                                method.getReturnType().equals(Intent.class) &&
                                method.getParameterTypes().length == 1 &&
                                !method.getParameterTypes()[0].equals(String.class)) {
                            logger.debug("Adding candidate " + method.getParameterTypes()[0].getName() + " from method " + method);
                            candidateClasses.add(method.getParameterTypes()[0]);
                        }
                    }

                    if (candidateClasses.isEmpty()) {
                        logger.logError("Could not find candidate jid holder class");
                    }

                    // Keeps only candidates that also appear as the second parameter of a static
                    // Intent-returning method taking a Context first. With several matches the
                    // first one found wins, and getDeclaredMethods returns methods in no fixed
                    // order.
                    ArrayList<Class> filteredCandidateClasses = new ArrayList<>();

                    for (Method method : conversationClass.getDeclaredMethods()) {
                        if (Modifier.isPublic(method.getModifiers()) &&
                                Modifier.isStatic(method.getModifiers()) &&
                                !Modifier.isAbstract(method.getModifiers()) &&
                                !Modifier.isNative(method.getModifiers()) &&
                                method.getReturnType().equals(Intent.class) &&
                                method.getParameterTypes().length == 2 &&
                                method.getParameterTypes()[0].equals(Context.class) &&
                                candidateClasses.contains(method.getParameterTypes()[1])) {
                            logger.debug("Adding filtered candidate " + method.getParameterTypes()[1].getName() + " from method " + method);
                            filteredCandidateClasses.add(method.getParameterTypes()[1]);
                        }
                    }

                    if (filteredCandidateClasses.isEmpty()) {
                        logger.logError("Could not filter candidate jid holder class");
                    }
                    else if (filteredCandidateClasses.size() > 1) {
                        logger.debug("filtered candidates contain more than one jid holder candidate, returning first candidate: " + filteredCandidateClasses.get(0));
                        jidHolderClass = filteredCandidateClasses.get(0);
                    }
                    else {
                        logger.debug("Found single jid holder candidate: " + filteredCandidateClasses.get(0));
                        jidHolderClass = filteredCandidateClasses.get(0);
                    }
                }

                // Also reached when the first lookup loaded its class but matched no method,
                // because the fallback runs only when that lookup throws.
                if (jidHolderClass == null) {
                    logger.logError("WhatsappMarkAsReadHook - JID holder class is null");

                    resetState();

                    return;
                }
            }

            // The tracker is first tried on the app class's own fields. The first field whose type
            // has more than one jid getter is handed to the tracker together with those getters.
            Class<?> waClass = NotificationHelper.loadWhatsAppClass(classLoader, logger);

            for (Field whatsappPrivateMapField : waClass.getDeclaredFields()) {
                ArrayList<Method> jidGettersForJidHolderClass = findJidGetters(whatsappPrivateMapField.getType());

                if (jidGettersForJidHolderClass.size() > 1) {
                    WhatsappUnseenTracker.getInstance().init(
                            whatsappPrivateMapField, whatsappPrivateMapField.getType(), jidGettersForJidHolderClass);
                    break;
                }
            }

            // When no field of the app class qualified, the contact source is searched for
            // instead: first from the per-version cache, otherwise by scanning every class of the
            // package, with the time logged.
            if (!WhatsappUnseenTracker.getInstance().isReady()) {
                if (context == null ||
                        context.getApplicationInfo() == null) {
                    logger.logError("Context or AppInfo is null");
                }
                else {
                    ArrayList<Method> methods = null;

                    if (contactsProviderClass == null) {
                        contactsProviderClass = loadCachedContactsProviderClass(context, classLoader);
                    }

                    if (contactsProviderClass == null) {
                        long start = System.currentTimeMillis();

                        Iterator iterator = ReflectUtils.getPackageClasses(context.getApplicationInfo(),
                                classLoader, logger.getTag()).iterator();

                        while (iterator.hasNext()) {
                            Class clazz = (Class) iterator.next();

                            // Skips non-public, abstract, anonymous, primitive and enum classes.
                            // Errors while reading a class's fields are swallowed, so one
                            // unloadable class does not stop the scan.
                            if (!Modifier.isPublic(clazz.getModifiers()) ||
                                    Modifier.isAbstract(clazz.getModifiers()) ||
                                    clazz.isAnonymousClass() ||
                                    clazz.isPrimitive() ||
                                    clazz.isEnum()) {
                                continue;
                            }

                            try {
                                boolean containsFinalField = false;

                                // a candidate holds a non-private final map of String to the jid holder class
                                for (Field field : clazz.getDeclaredFields()) {
                                    if (!Modifier.isPrivate(field.getModifiers()) &&
                                            Modifier.isFinal(field.getModifiers()) &&
                                            !Modifier.isStatic(field.getModifiers()) &&
                                            isContactMapField(field, jidHolderClass)) {
                                        logger.debug("Found candidate contacts provider class with map " + field);
                                        containsFinalField = true;
                                        break;
                                    }
                                }

                                // A class holding the contact map must also have more than one jid
                                // getter to be accepted. The match is cached at once, so the next
                                // start with the same app version skips the scan.
                                if (containsFinalField) {
                                    methods = findJidGetters(clazz);

                                    if (methods.size() > 1) {
                                        contactsProviderClass = clazz;
                                        cacheContactsProviderClass(context, contactsProviderClass);

                                        break;
                                    }
                                }
                            }
                            catch (Throwable ignored) {

                            }
                        }

                        long end = System.currentTimeMillis();
                        logger.debug("ContactsProvider full scan took " + (end - start) + "ms");
                    }

                    if (contactsProviderClass != null) {
                        logger.debug("Initializing ContactsProvider with class: " +
                                contactsProviderClass.getName());

                        // methods is non-null only when the scan ran and found this class; after a
                        // cache hit the getters are looked up again here.
                        ArrayList<Method> contactsProviderJidGetters = methods == null ?
                                findJidGetters(contactsProviderClass) : methods;

                        // A static factory taking a Context is preferred. Otherwise
                        // fetchContactsProvider invokes, with no arguments, the first public
                        // static method returning the class. If that call throws, the outer catch
                        // resets state.
                        Method contactsProviderFactory = findContactsProviderFactory(contactsProviderClass);

                        if (contactsProviderFactory != null) {
                            contactsProvider = contactsProviderFactory.invoke(null, context);
                        }
                        else {
                            contactsProvider = fetchContactsProvider();
                        }

                        Field whatsappPrivateField = null;

                        // Searches this class's own private static fields for one whose current
                        // value has exactly the provider class. contactsProvider, set just above,
                        // is the field that holds such a value. whatsappPrivateField stays null
                        // when that instance is null or of a subclass.
                        for (Field field : getClass().getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) &&
                                Modifier.isPrivate(field.getModifiers())) {
                                field.setAccessible(true);

                                Object value = field.get(null);

                                if (value != null &&
                                    value.getClass().equals(contactsProviderClass)) {
                                    whatsappPrivateField = field;
                                    break;
                                }
                            }
                        }

                        WhatsappUnseenTracker.getInstance().init(
                                whatsappPrivateField, contactsProviderClass,
                                    contactsProviderJidGetters);
                    }
                    else {
                        logger.logError("Could not find ContactsProvider class");
                    }
                }
            }

            // If neither route made the tracker ready, the cached class name is cleared so the
            // next start scans again, and all discovered state is reset.
            if (!WhatsappUnseenTracker.getInstance().isReady()) {
                logger.logError("WhatsappMarkAsReadHook - JID holder provider is null");

                saveCachedContactsProviderClass(context, "");

                resetState();

                return;
            }

            // First refresh form: a public static void method of the app class with at least three
            // parameters, starting with the jid holder, a boolean and a boolean. markAsRead
            // invokes it with the holder, false and true.
            if (refreshMethod == null) {
                for (Method method : waClass.getDeclaredMethods()) {
                    if (Modifier.isPublic(method.getModifiers()) &&
                            Modifier.isStatic(method.getModifiers()) &&
                            !Modifier.isAbstract(method.getModifiers()) &&
                            !Modifier.isNative(method.getModifiers()) &&
                            method.getReturnType().equals(void.class) &&
                            method.getParameterTypes().length >= 3 &&
                            method.getParameterTypes()[0].equals(jidHolderClass) &&
                            method.getParameterTypes()[1].equals(boolean.class) &&
                            method.getParameterTypes()[2].equals(boolean.class)) {
                        refreshMethod = method;
                        logger.debug("Refresh method: " + refreshMethod);
                        break;
                    }
                }
            }

            // Second form, tried only if the first found nothing: a public void method taking a
            // String, a boolean, a com.whatsapp.protocol type and an Integer. It may be an
            // instance method, in which case markAsRead uses applicationInstance as receiver.
            if (refreshMethod == null) {
                for (Method method : waClass.getDeclaredMethods()) {
                    if (Modifier.isPublic(method.getModifiers()) &&
                            !Modifier.isAbstract(method.getModifiers()) &&
                            !Modifier.isNative(method.getModifiers()) &&
                            method.getReturnType().equals(void.class) &&
                            method.getParameterTypes().length == 4 &&
                            method.getParameterTypes()[0].equals(String.class) &&
                            method.getParameterTypes()[1].equals(boolean.class) &&
                            method.getParameterTypes()[2].getName().startsWith("com.whatsapp.protocol.") &&
                            method.getParameterTypes()[3].equals(Integer.class)) {
                        refreshMethod = method;
                        logger.debug("Refresh method (2nd way): " + refreshMethod);
                        break;
                    }
                }
            }

            if (refreshMethod == null) {
                logger.debug("WhatsappMarkAsReadHook - Refresh method is null, using internal method");
            }

            logger.debug("WhatsappMarkAsReadHook initialized successfully");
        }
        catch (Throwable e) {
            logger.logException(getLogTag() + " - error in init", e);
            resetState();
        }

        // Quick reply is set up even after a failed mark-as-read init, using whatever
        // jidHolderClass holds, possibly null. Its own failure resets only the quick-reply hook.
        try {
            WhatsappQuickReplyHook.init(classLoader, jidHolderClass);
            logger.debug("WhatsappQuickResponseHook.canSendQuickResponse(): " + WhatsappQuickReplyHook.isReady());
        }
        catch (Throwable e) {
            logger.logException(getLogTag() + " - error in quick response init", e);
            WhatsappQuickReplyHook.reset();
        }
    }

    /**
     * Every BootReceiver intent built here carries these four extras; callers that need another
     * type overwrite the type extra afterwards.
     */
    private static void putMarkAsReadExtras(Intent intent, ArrayList<WhatsappConversationItem> conversationItems, String uuid) {
        intent.putExtra(JID_TO_MARK_AS_READ, serializeItems(conversationItems));
        intent.putExtra(WA_MARK_AS_READ_ACTION_UUID, uuid);
        intent.putExtra(IS_FAKE_BOOT_RECEIVER_BROADCAST_KEY, true);
        intent.putExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY, MARK_AS_READ_INTENT_TYPE);
    }

    /**
     * Fallback when no refresh method was found. On API 20 and later it sends a MARK_READ service
     * intent to the app's AndroidWear component for the contact URI built from the chat's id.
     * Below API 20 it does nothing.
     */
    private void internalRefresh(Object jidHolder, String jid, String unusedFirst, String unusedSecond) {
       logger.debug("internalRefreshMethod called for jidObj " + jidHolder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Uri contactUri = Uri.parse("content://com.whatsapp.provider.contact/contacts/" +
                    WhatsappUnseenTracker.getInstance().getJidId(jid));
            Intent intent = new Intent("MARK_READ");
            intent.setData(contactUri);
            intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.notification.AndroidWear"));
            // Needs appContext, which the Application.onCreate and BootReceiver hooks set. Send
            // failures are logged, not rethrown.
            PendingIntent pi = PendingIntent.getService(appContext, 0, intent, 0);
            try {
                pi.send();
            }
            catch (Throwable e) {
                logger.logException("Error marking read", e);
            }
        }
        return;
    }

    /**
     * True only for a Map field declared with exactly two generic arguments, String and
     * comparedClass. A raw Map or a wildcard fails, because the type arguments are compared by
     * identity.
     */
    private boolean isContactMapField(Field field, Class<?> comparedClass) {
        return field != null && comparedClass != null && Map.class.isAssignableFrom(field.getType()) &&
                field.getGenericType() != null && field.getGenericType() instanceof ParameterizedType &&
                (((ParameterizedType) field.getGenericType()).getActualTypeArguments() != null) &&
                (((ParameterizedType) field.getGenericType()).getActualTypeArguments().length == 2) &&
                (((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == String.class) &&
                (((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1] == comparedClass);
    }

    /**
     * Returns an array newLength slots longer than the current actions, with the old actions
     * copied to the front and the new slots left null for the caller to fill. A notification
     * without actions gives an array of exactly newLength.
     */
    private Notification.Action[] extendActions(Notification notification, int newLength) {
        Notification.Action[] extended = null;

        if (notification.actions != null) {
            extended = new Notification.Action[notification.actions.length + newLength];

            for (int i = 0; i < notification.actions.length; i++) {
                extended[i] = notification.actions[i];
            }
        }
        else {
            extended = new Notification.Action[newLength];
        }

        return extended;
    }

    /**
     * The explicit component makes the broadcast reach only the app's BootReceiver, whose
     * onReceive the hook replaces.
     */
    private static Intent buildBootReceiverIntent(ArrayList<WhatsappConversationItem> conversationItems, String uuid) {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.BootReceiver"));
        putMarkAsReadExtras(intent, conversationItems, uuid);

        return intent;
    }

    /**
     * Builds the item passed to the quick-reply dialog: the display name from wa_contacts, plus
     * the avatar copied from the app's files dir into the module's Avatars folder. A failed copy
     * is logged, and the avatar path is empty when the target file does not exist afterwards.
     */
    private WhatsappConversationItem loadConversationItem(Context context, String jid) {
        SQLiteDatabase db = WhatsappUnseenTracker.getInstance().openWaDatabase(false);
        Cursor cursor = null;
        String displayName;

        try {
            cursor = db.rawQuery("SELECT display_name FROM wa_contacts WHERE jid in (?)", new String[] { jid });
            // A chat with no contacts row shows its jid, as the chat_list items do.
            displayName = cursor.moveToFirst() ? cursor.getString(0) : jid;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        File extAvatarFile = new File(context.getFilesDir(), "Avatars/" + jid + ".j");
        File internalAvatarFile = new File(NotificationHelper.getModuleDir(), "Avatars");

        try {
            if (!internalAvatarFile.exists()) {
                internalAvatarFile.mkdir();
            }

            // The target file name comes from the source's absolute path via FileUtils.toFileName,
            // so each chat maps to its own file in the module folder.
            internalAvatarFile = new File(internalAvatarFile, FileUtils.toFileName(extAvatarFile.getAbsolutePath()));

            NotificationHelper.copyFile(extAvatarFile.getAbsolutePath(), internalAvatarFile.getAbsolutePath());
        }
        catch (Throwable e) {
            logger.logException("Copy avatar from " + extAvatarFile.getAbsolutePath() + "to " +
                    internalAvatarFile.getAbsolutePath() + " failed", e);
        }

        return new WhatsappConversationItem(jid, displayName, internalAvatarFile.exists() ? internalAvatarFile.getAbsolutePath() : "");
    }

    /**
     * Reads the class name cached under ContactProviderClass_ followed by versionName, an
     * underscore and versionCode of the current package. A new app version therefore has no entry
     * and forces a scan. A missing entry or a load failure rewrites the entry as empty and returns
     * null.
     */
    private Class loadCachedContactsProviderClass(Context context, ClassLoader classLoader) {
        Class result = null;

        try {
            PackageInfo waPackageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            int waPackageVersionCode = waPackageInfo.versionCode;
            String waPackageVersionName = waPackageInfo.versionName;

            String waVersionKey = "ContactProviderClass_" + waPackageVersionName +
                    "_" + waPackageVersionCode;

            SharedPreferences prefs = context.getSharedPreferences("XNotifications", Context.MODE_PRIVATE);
            String contactsProviderClassName = prefs.getString(waVersionKey, "");

            if (!TextUtils.isEmpty(contactsProviderClassName)) {
                logger.debug("Got cached class for version " + waPackageVersionName + "_" +
                        waPackageVersionCode + ": " + contactsProviderClassName);
                result = classLoader.loadClass(contactsProviderClassName);
            }
            else {
                saveCachedContactsProviderClass(context, "");
            }
        }
        catch (Throwable e) {
            logger.logException("Error getting ContactProvider class from cache", e);
            saveCachedContactsProviderClass(context, "");
        }

        return result;
    }

    public static Object getApplicationInstance() {
        return applicationInstance;
    }

    /**
     * Collects the public, non-static, concrete methods of clazz that take one String and return
     * jidHolderClass. With jidHolderClass null nothing matches, so the list is empty. Callers
     * accept a class only when more than one method matches.
     */
    private ArrayList<Method> findJidGetters(Class<?> clazz) {
        ArrayList<Method> result = new ArrayList<>();

        for (Method clazzMethod: clazz.getDeclaredMethods()) {
            if (Modifier.isPublic(clazzMethod.getModifiers()) &&
                    !Modifier.isStatic(clazzMethod.getModifiers()) &&
                    !Modifier.isAbstract(clazzMethod.getModifiers()) &&
                    !Modifier.isNative(clazzMethod.getModifiers()) &&
                    clazzMethod.getReturnType().equals(jidHolderClass) &&
                    clazzMethod.getParameterTypes().length == 1 &&
                    clazzMethod.getParameterTypes()[0].equals(String.class)) {
                logger.debug("Adding get JID method: " + clazzMethod);

                result.add(clazzMethod);
            }
        }

        return result;
    }

    /**
     * Runs after the notification is posted. It walks the actions, finding this class's
     * mark-as-read action by the type extra in its PendingIntent's intent, and the app's popup
     * action by its PopupNotification component. Actions whose intent cannot be read are skipped
     * by the empty catch, so they never reach replyActionList.
     */
    private void rewriteNotificationActions(NotificationHookParams param) {
        if (param.getNotification().actions == null || param.getNotification().actions.length <= 0 ) {
            return;
        }

        AppSettings settings = AppSettings.getXposedReadonlySettings();

        if (!settings.isWhatsappNotificationsIntegrationEnabled() ||
                !settings.isAppEnabled() ||
                !NotificationHelper.isActive(settings)) {
            return;
        }

        Notification.Action markAsReadAction = null;
        boolean popupActionFound = false;
        ArrayList<Notification.Action> replyActionList = new ArrayList<>();

        for (Notification.Action action: param.getNotification().actions) {
            try {
                Intent intent = ReflectUtils.getIntentFromPendingIntent(action.actionIntent);

                String intentType = intent.getStringExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY);

                if (isValidIntentType(intentType) && intentType.equalsIgnoreCase(MARK_AS_READ_INTENT_TYPE)) {
                    markAsReadAction = action;
                }

                if (intent.getComponent() != null &&
                        !TextUtils.isEmpty(intent.getComponent().getClassName()) &&
                        intent.getComponent().getClassName().equalsIgnoreCase("com.whatsapp.notification.PopupNotification")) {
                    popupActionFound = true;

                    // With ungrouped notifications, the popup PendingIntent is recreated per chat
                    // with request code id times five plus two, so one chat's popup does not
                    // replace another's; chat id 7 gives 37. The jid comes from the notification
                    // extras written by handleHookState, or else from the popup intent.
                    if (settings.isUnGroupWhatsappNotificationsEnabled()) {
                        //noinspection ResourceType
                        String jid = param.getNotification().extras.getString(JID_TO_MARK_AS_READ);

                        if (TextUtils.isEmpty(jid)) {
                            jid = intent.getStringExtra("popup_notification_extra_quick_reply_jid");
                        }

                        int hash = (int) WhatsappUnseenTracker.getInstance().queryJidId(jid);
                        hash = hash == Integer.MIN_VALUE ? 0 : hash;

                        action.actionIntent = PendingIntent.getActivity(
                                param.getContext(), hash * 5 + 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }
                else {
                    replyActionList.add(action);
                }
            }
            catch (Throwable ignored) {

            }
        }

        // With this setting on, the action array is replaced by replyActionList, which holds the
        // actions that do not target PopupNotification, so the popup actions are the ones dropped.
        // Nothing changes unless a popup action was seen and at least one other action exists.
        if (!replyActionList.isEmpty() && popupActionFound &&
                settings.isRemoveWhatsappReplyAction()) {
            Notification.Action[] newActions = new Notification.Action[replyActionList.size()];
            for (int i = 0; i < replyActionList.size(); i++) {
                newActions[i] = replyActionList.get(i);
            }

            param.getNotification().actions = newActions;
            logger.debug("Whatsapp Reply action removed");
        }

        // On API 20 and later, a copy of the mark-as-read action is put first in the wearable
        // extension bundle's actions list, creating the bundle or the list when absent.
        if (markAsReadAction != null) {
            logger.debug("Adding markAsRead action to wearable");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                    param.getNotification().extras != null) {
                int tickResIdentifier = android.R.drawable.screen_background_light_transparent;

                try {
                    tickResIdentifier = param.getContext().getResources().getIdentifier(
                            "ic_checkmark_selected", "drawable", "com.whatsapp");
                }
                catch (Throwable ignored) {

                }

                // getIdentifier returns 0 for a missing name, so 0 or less means the app's
                // checkmark drawable was not found and a platform icon is used.
                if (tickResIdentifier <= 0) {
                    tickResIdentifier = android.R.drawable.ic_notification_clear_all;
                }

                Notification.Action wearableAction = new Notification.Action(tickResIdentifier,
                        markAsReadAction.title, markAsReadAction.actionIntent);

                //noinspection ResourceType
                Bundle wearableBundle = param.getNotification().extras.getBundle("android.wearable.EXTENSIONS");

                if (wearableBundle == null) {
                    wearableBundle = new Bundle();
                }

                //noinspection ResourceType
                ArrayList<Notification.Action> actions = wearableBundle.getParcelableArrayList("actions");

                if (actions == null) {
                    actions = new ArrayList<>();
                }

                logger.debug("Wearable actions has " + actions.size() + " actions");

                actions.add(0, wearableAction);

                wearableBundle.putParcelableArrayList("actions", actions);

                param.getNotification().extras.putBundle("android.wearable.EXTENSIONS", wearableBundle);
            }
        }
    }

    /**
     * Installs two hooks in the app process: a debug logger on every method named a of the app
     * class, and an Application.onCreate hook that records the application and runs both
     * initialisations.
     */
    private void hookWhatsappApp(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            XposedBridge.hookAllMethods(NotificationHelper.loadWhatsAppClass(lpparam.classLoader, logger), "a", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    super.beforeHookedMethod(param);

                    Method method = ((Method) param.method);

                    // Only three-argument calls whose first two parameters are Strings are logged,
                    // with a stack trace so the caller shows up.
                    if (method.getParameterTypes().length == 3 &&
                            method.getParameterTypes()[0] == String.class &&
                            method.getParameterTypes()[1] == String.class
                            ) {
                        logger.debug(ReflectUtils.exceptionToString(new Throwable(
                                "Method a called with params: " + param.args[0] + ", " +
                                param.args[1] + ", signature: " + param.method
                        )));
                    }
                }
            });
        }
        catch (Throwable e) {
            logger.logException("Error hooking J thread", e);
        }

        try {
            XposedHelpers.findAndHookMethod(Application.class, "onCreate", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        logger.debug("Application.onCreate called from " + param.thisObject);

                        super.afterHookedMethod(param);

                        // Stored before initHooks runs, so markAsRead and internalRefresh have a
                        // receiver and a context once the tracker is ready.
                        applicationInstance = param.thisObject;
                        appContext = ((Context) applicationInstance);

                        // Defaults kept when the package lookup fails; they are only logged and
                        // passed on to WhatsappNotificationsHook.
                        int versionCode = -1;
                        String versionName = "N/A";

                        try {
                            PackageInfo waPackage = appContext.getPackageManager().
                                    getPackageInfo(appContext.getPackageName(), 0);

                            versionCode = waPackage.versionCode;
                            versionName = waPackage.versionName;
                        }
                        catch (Throwable ignored) {

                        }


                        logger.debug("Whatsapp App created, Version: " + versionName +
                                "(" + versionCode + ")");

                        initHooks(appContext, appContext.getClassLoader());
                        WhatsappNotificationsHook.getInstance().initHooks(
                                appContext.getApplicationInfo(), appContext.getClassLoader(),
                                versionName, versionCode);
                    }
                    catch (Throwable e) {
                        logger.logException("Error in WA app onCreate", e);
                    }
                }
            });
        }
        catch (Throwable e) {
            logger.logException("Error hooking WA app",
                    e);
        }
    }

    /**
     * Accepts only the three type constants, ignoring case, and rejects null.
     */
    private boolean isValidIntentType(String intentType) {
        return intentType != null &&
                (QUICK_RESPONSE_INTENT_TYPE.equalsIgnoreCase(intentType) ||
                        QUICK_RESPONSE_RESULT_INTENT_TYPE.equalsIgnoreCase(intentType) ||
                                MARK_AS_READ_INTENT_TYPE.equalsIgnoreCase(intentType));
    }

    /**
     * Invokes, with no arguments, the first public static concrete method of contactsProviderClass
     * whose return type is that class, and returns its result. Returns null when the class is
     * unset or nothing matches.
     */
    private Object fetchContactsProvider() throws IllegalAccessException, InvocationTargetException {
        if (contactsProviderClass != null) {
            for (Method m: contactsProviderClass.getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers()) &&
                        Modifier.isStatic(m.getModifiers()) &&
                        !Modifier.isAbstract(m.getModifiers()) &&
                        m.getReturnType() == contactsProviderClass) {
                    logger.debug("getContactsProviderClass: " + m);
                    return m.invoke(null);
                }
            }
        }

        return null;
    }

    /**
     * Label for log and toast text; an invalid type yields the empty string.
     */
    private String describeIntentType(String intentType) {
        if (!isValidIntentType(intentType)) {
            return "";
        }

        if (QUICK_RESPONSE_INTENT_TYPE.equalsIgnoreCase(intentType)) {
            return "Quick response";
        }

        if (QUICK_RESPONSE_RESULT_INTENT_TYPE.equalsIgnoreCase(intentType)) {
            return "Quick response result";
        }

        if (MARK_AS_READ_INTENT_TYPE.equalsIgnoreCase(intentType)) {
            return "Mark as read";
        }

        return null;
    }

    /**
     * Writes the name under the same per-version key that loadCachedContactsProviderClass reads,
     * and commit writes it synchronously. Every failure is swallowed, so a failed write only means
     * the next start scans again.
     */
    private void saveCachedContactsProviderClass(Context context, String contactsProviderClassName) {
        try {
            PackageInfo waPackageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            int waPackageVersionCode = waPackageInfo.versionCode;
            String waPackageVersionName = waPackageInfo.versionName;

            String waVersionKey = "ContactProviderClass_" + waPackageVersionName +
                    "_" + waPackageVersionCode;

            SharedPreferences prefs = context.getSharedPreferences("XNotifications",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(waVersionKey, contactsProviderClassName);

            editor.commit();

            logger.debug("Set cached class " + contactsProviderClassName + " for version " +
                    waPackageVersionName + "_" + waPackageVersionCode);
        }
        catch (Throwable ignored) {

        }
    }

    @SuppressWarnings("unchecked")
    private void hookBootReceiver(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            // Replaces BootReceiver.onReceive entirely. Broadcasts without the marker extra, or
            // with unexpected arguments, go to the original method. Marked ones with an invalid
            // type are dropped, and the rest are handled here and never reach the original. If
            // handling throws, the original method runs as a fallback.
            XposedHelpers.findAndHookMethod(lpparam.classLoader.loadClass("com.whatsapp.BootReceiver"),
                    "onReceive", Context.class, Intent.class,  new XC_MethodReplacement() {
                        @Override
                        protected Object replaceHookedMethod(MethodHookParam param) {
                            try {
                                if (param.thisObject == null ||
                                        param.args == null ||
                                        param.args.length != 2) {
                                    logger.logError(getLogTag() + " In BootReceiver - Error #1");

                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }

                                if (param.args[0] == null ||
                                        !(param.args[0] instanceof Context)) {
                                    logger.logError(getLogTag() + " In BootReceiver - Error #2");

                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }

                                if (param.args[1] == null ||
                                        !(param.args[1] instanceof Intent)) {
                                    logger.logError(getLogTag() + " In BootReceiver - Error #2");

                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }

                                Intent intent = ((Intent) param.args[1]);

                                // Only intents built by buildBootReceiverIntent carry this flag,
                                // so other broadcasts keep their normal handling.
                                if (!intent.getBooleanExtra(IS_FAKE_BOOT_RECEIVER_BROADCAST_KEY, false)) {
                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }

                                String intentType = intent.getStringExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY);

                                if (!isValidIntentType(intentType)) {
                                    logger.logError("Got non valid intent type: " + intentType);
                                    return null;
                                }

                                Context context = ((Context) param.args[0]);

                                // Initialisation runs again here, so a marked broadcast can be
                                // handled even when no earlier init succeeded in this process.
                                // Cached static results keep repeat calls short.
                                initHooks(context, context.getClassLoader());

                                if (!isReady() || context == null) {
                                    logger.logError(getLogTag() + " markAsRead - not valid, aborting");
                                    return null;
                                }

                                // When NotificationHelper.isModuleEnabled returns false, a centred
                                // toast names the blocked feature and the request is dropped.
                                if (!NotificationHelper.isModuleEnabled(context)) {
                                    logger.debug(getLogTag() + " - Trial expired, aborting " + describeIntentType(intentType));

                                    Toast toast = Toast.makeText(context, "XNotifications trial expired, " + describeIntentType(intentType) + " is disabled", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    return null;
                                }

                                // Refreshed here so that internalRefresh uses the receiver's
                                // context.
                                appContext = context;

                                if (intentType.equalsIgnoreCase(MARK_AS_READ_INTENT_TYPE)) {
                                    logger.debug("Receiver got mark as read from intent");
                                    clearNotifications(context, intent);
                                }
                                else if (intentType.equalsIgnoreCase(QUICK_RESPONSE_INTENT_TYPE)) {
                                    logger.debug("Receiver got quick response from intent");

                                    String jid = intent.getStringExtra("JID_TO_QUICK_RESPONSE_KEY");

                                    // Quick response needs a jid; without one the broadcast is
                                    // consumed and nothing is shown.
                                    if (TextUtils.isEmpty(jid)) {
                                        return null;
                                    }

                                    // Collapses the notification shade so the dialog started next
                                    // is visible.
                                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                                    WhatsappConversationItem conversationItem = loadConversationItem(context, jid);
                                    // The dialog activity is in the module's own package and gets
                                    // the jid, the notification lines and the serialized
                                    // conversation item. NEW_TASK is required when starting from a
                                    // receiver's context, and CLEAR_TASK drops an earlier dialog
                                    // task.
                                    Intent quickReplyIntent = new Intent();
                                    quickReplyIntent.setComponent(new ComponentName("com.Dorvadex.Xposed.XNotifications",
                                            "com.Dorvadex.Xposed.XNotifications.QuickMessagesDialogActivity"));
                                    quickReplyIntent.putExtra("jid", jid);
                                    quickReplyIntent.putExtra("LINES_KEY", intent.getStringExtra("LINES_KEY"));
                                    quickReplyIntent.putExtra("WHATSAPP_CONVERSATION_ITEM_KEY", conversationItem.toJson().toString());
                                    quickReplyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    context.startActivity(quickReplyIntent);
                                }
                                else if (intentType.equalsIgnoreCase(QUICK_RESPONSE_RESULT_INTENT_TYPE)) {
                                    String jid = intent.getStringExtra("JID_TO_QUICK_RESPONSE_KEY");
                                    logger.debug("Receiver got quick response result from intent, jid: " + jid);

                                    boolean isDialogDismiss = intent.getBooleanExtra("IS_QUICK_REPLY_DIALOG_DISMISS_KEY", false);

                                    // A dismiss clears the chat's notifications, because the
                                    // intent from createDismissIntent carries the jid in its
                                    // mark-as-read list. Otherwise a non-empty message for a
                                    // non-empty jid is sent.
                                    if (isDialogDismiss) {
                                        logger.debug("Clearing notification after dialog dismiss");

                                        clearNotifications(context, intent);
                                    }
                                    else if (!TextUtils.isEmpty(jid)) {
                                        String quickReplyMessage = intent.getStringExtra("QUICK_RESPONSE_MESSAGE_KEY");

                                        if (TextUtils.isEmpty(quickReplyMessage)) {
                                            logger.logError("Receiver got empty message from intent");
                                        }
                                        else {
                                            logger.debug("Sending message");

                                            WhatsappQuickReplyHook.sendQuickReply(context, jid, quickReplyMessage);
                                        }
                                    }
                                }

                                return null;
                            }
                            catch (Throwable e) {
                                // Fallback: the original receiver runs, and if that also throws,
                                // null is returned so the error does not escape the hook.
                                try {
                                    logger.logException("Error in BootReceiver.onReceive replacement, invoking default", e);
                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }
                                catch (Throwable ex) {
                                    logger.logException("Error in BootReceiver.onReceive replacement default invocation, returning null", ex);
                                    return null;
                                }
                            }
                        }
            });

            logger.debug(getLogTag() + " Receiver hooked");
        }
        catch (Throwable e) {
            logger.logException("onTargetPackageLoaded - Error hooking boot receiver", e);
        }
    }

    /**
     * Null, non-JSON or non-array input yields an empty list, and entries for which fromJson
     * returns null are skipped.
     */
    private ArrayList<WhatsappConversationItem> parseItems(String serializedItems) {
        ArrayList<WhatsappConversationItem> result;

        try {
            JSONArray array = new JSONArray(serializedItems);
            result = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                WhatsappConversationItem item = WhatsappConversationItem.fromJson(array.getJSONObject(i));

                if (item != null) {
                    result.add(item);
                }
            }
        }
        catch (Throwable e) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Clears the reflected class, the method and the tracker, which makes isReady false.
     * contactsProviderClass and its instance are kept.
     */
    private void resetState() {
        jidHolderClass = null;
        refreshMethod = null;

        WhatsappUnseenTracker.getInstance().reset();
    }

    /**
     * Gets the chat's jid holder from the tracker, then calls whichever refresh form initHooks
     * found, using the argument shape that form was matched on. The 10 ms pause after each call
     * spaces out the calls clearNotifications makes in a row. Errors are logged per jid, so one
     * failure does not stop that loop.
     */
    private void markAsRead(String jid) {
        try {
            logger.verbose(getLogTag() + " - markAsRead called");

            Object jidHolder = WhatsappUnseenTracker.getInstance().getContact(jid);
            if (jidHolder == null) {
                logger.logError(getLogTag() + " No JID holder for JID: " + jid);
                return;
            }

            if (refreshMethod == null) {
                internalRefresh(jidHolder, jid, null, null);
            }
            else if (refreshMethod.getDeclaringClass() == getClass()) {
                refreshMethod.invoke(this, jidHolder, jid, null, null);
            }
            else if (refreshMethod.getParameterTypes()[0].equals(jidHolderClass)) {
                refreshMethod.invoke(null, jidHolder, false, true);
            }
            else if (refreshMethod.getParameterTypes()[0].equals(String.class) &&
                    refreshMethod.getParameterTypes().length == 4) {
                refreshMethod.invoke(Modifier.isStatic(refreshMethod.getModifiers()) ? null : applicationInstance, jid, false, null, null);
            }

            Thread.sleep(10);

            logger.verbose(getLogTag() + " - markAsRead finished");
        }
        catch (Throwable e) {
            logger.logException(getLogTag() + " - error marking as read for jid: " + jid, e);
        }
    }

    /**
     * Needs both the jid holder class and a ready tracker; resetState clears both.
     */
    private boolean isReady() {
        return jidHolderClass != null &&
                WhatsappUnseenTracker.getInstance().isReady();
    }

    /**
     * Builds a per-chat quick-reply action: a mark-as-read intent with its type switched to quick
     * response, carrying the jid and the notification text lines. Request code id times five plus
     * one keeps it apart from the same chat's mark-as-read PendingIntent (times five) under
     * FLAG_UPDATE_CURRENT; chat id 7 gives 36.
     */
    public Notification.Action createQuickReplyAction(Context context, String jid, Localization localization, String lines) {
        Intent quickReplyIntent = buildMarkAsReadIntent(jid, UUID.randomUUID().toString());
        quickReplyIntent.putExtra(FAKE_BOOT_RECEIVER_BROADCAST_TYPE_KEY, QUICK_RESPONSE_INTENT_TYPE);
        quickReplyIntent.putExtra("JID_TO_QUICK_RESPONSE_KEY", jid);
        quickReplyIntent.putExtra("LINES_KEY", lines);

        int hash = (int) WhatsappUnseenTracker.getInstance().queryJidId(jid);
        hash = hash == Integer.MIN_VALUE ? 0 : hash;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, hash * 5 + 1, quickReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Action(android.R.drawable.screen_background_light_transparent, localization.localize("Quick reply"), pendingIntent);
    }

    /**
     * Used as the log prefix and also as the initiator value that shouldHandleIntent accepts.
     */
    public String getLogTag() {
        return "WhatsappMarkAsReadHook";
    }

    /**
     * Runs while a notification is being built. It returns early when both integration and quick
     * reply are off, when actions were already added, or when the content intent opens neither
     * Conversation nor HomeActivity. Otherwise it builds and adds the actions and records the
     * flag, UUID and jid in the extras for handleHookResult.
     */
    @Override
    public void handleHookState(NotificationHookData hookData) {
        AppSettings settings = AppSettings.getXposedReadonlySettings();

        if (!settings.isWhatsappNotificationsIntegrationEnabled() &&
                !settings.isWhatsappQuickReplyEnabled()) {
            return;
        }

        // Runs before the checks below so the tracker is ready for the id lookups in
        // buildMarkAsReadAction.
        initHooks(hookData.getContext(), hookData.getContext().getClassLoader());

        try {
            Context context = hookData.getContext();
            Notification notification = hookData.getNotification();

            if (context == null ||
                    (notification.extras.getBoolean(WA_ADDED_MARK_AS_READ_ACTION_JID, false))) {
                return;
            }

            String uuid = UUID.randomUUID().toString();

            Intent intent = notification.contentIntent != null ?
                    ReflectUtils.getIntentFromPendingIntent(notification.contentIntent) : null;

            // Notifications without a content intent, or whose intent has no explicit component,
            // get no actions.
            if (intent == null || intent.getComponent() == null) {
                return;
            }

            ComponentName conversationCn = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
            ComponentName rootCn = new ComponentName("com.whatsapp", "com.whatsapp.HomeActivity");

            if (conversationCn.compareTo(intent.getComponent()) != 0 &&
                    rootCn.compareTo(intent.getComponent()) != 0) {
                return;
            }

            Localization localization = Localization.fromSettings(settings);

            // opensHome chooses between the single-chat and mark-all paths in
            // buildMarkAsReadAction.
            boolean opensHome = rootCn.compareTo(intent.getComponent()) == 0;

            String jid = !opensHome && intent.getExtras() != null ? intent.getExtras().getString("jid") : "";

            // With ungrouped notifications, a home-screen notification can still be tied to one
            // chat through the jid that WhatsappNotificationsHook reports as current.
            // buildMarkAsReadAction then makes a single-chat action, because the jid is no longer
            // empty.
            if (TextUtils.isEmpty(jid) && settings.isUnGroupWhatsappNotificationsEnabled()) {
                jid = WhatsappNotificationsHook.getInstance().getCurrentJid();
            }

            ArrayList<Notification.Action> newActions = new ArrayList<>();

            Notification.Action markAsReadAction = buildMarkAsReadAction(jid, intent, context, notification, uuid, opensHome, localization);

            // Mark-as-read is built even when only quick reply is enabled, but it is added only
            // when the integration setting is on.
            if (markAsReadAction != null && settings.isWhatsappNotificationsIntegrationEnabled()) {
                newActions.add(markAsReadAction);
                logger.verbose(getLogTag() + " - mark as read action added to notification");
            }

            // Quick reply needs a concrete jid, so the mark-all case never gets one.
            if (settings.isWhatsappQuickReplyEnabled() &&
                    WhatsappQuickReplyHook.isReady() && !TextUtils.isEmpty(jid)) {

                String lines = "";

                try {
                    // The text lines are read from the builder's style through its mStyle field:
                    // all lines of an InboxStyle, or the single big text of a BigTextStyle.
                    Object mStyle = ReflectUtils.getFieldValue(hookData.getBuilder(), "mStyle", logger.getTag());

                    if (mStyle != null) {
                        logger.debug("Style found in builder " + mStyle.getClass().getName());

                        if (mStyle.getClass().getName().contains("InboxStyle")) {
                            Object mTexts = ReflectUtils.getFieldValue(mStyle, "mTexts", logger.getTag());

                            if (mTexts != null && mTexts instanceof ArrayList) {
                                lines = WhatsappNotificationsHook.joinLines(((ArrayList) mTexts));
                            }
                        }
                        else if (mStyle.getClass().getName().contains("BigTextStyle")) {
                            Object mText = ReflectUtils.getFieldValue(mStyle, "mBigText", logger.getTag());

                            if (mText != null) {
                                ArrayList<String> bigText = new ArrayList<>();
                                bigText.add(mText.toString());
                                lines = WhatsappNotificationsHook.joinLines(bigText);
                            }
                        }
                    }

                    // When the style gave nothing, the notification's EXTRA_TEXT becomes the
                    // single line.
                    if (TextUtils.isEmpty(lines)) {
                        // From API 24 the builder has no mContentText; the built extras hold the text
                        Object mContentText = notification.extras.getCharSequence(Notification.EXTRA_TEXT);

                        if (mContentText != null) {
                            ArrayList<String> mContentTextLines = new ArrayList<>();
                            mContentTextLines.add(mContentText.toString());
                            lines = WhatsappNotificationsHook.joinLines(mContentTextLines);
                        }
                    }
                }
                catch (Throwable e) {
                    logger.logException("Error extracting lines from builder", e);
                }

                Notification.Action quickReplyAction = createQuickReplyAction(context, jid, localization, lines);

                newActions.add(quickReplyAction);

                logger.debug(getLogTag() + " - quick response action added to notification");
            }

            if (!newActions.isEmpty()) {
                // On API 20 and later, addActions returns a new Notification object, so the extras
                // below are written to that object, which setNotification hands back.
                notification = addActions(notification, hookData, newActions);
            }

            //noinspection ResourceType
            notification.extras.putBoolean(WA_ADDED_MARK_AS_READ_ACTION_JID, true);
            // The UUID and jid are stored next to the flag; rewriteNotificationActions reads the
            // jid from JID_TO_MARK_AS_READ.
            notification.extras.putString(WA_MARK_AS_READ_ACTION_UUID, uuid);

            //noinspection ResourceType
            notification.extras.putString(JID_TO_MARK_AS_READ, jid);

            hookData.setNotification(notification);

        }
        catch (Throwable e) {
            logger.logException(getLogTag() + " - Error in hookBuild", e);
        }
    }

    /**
     * Lets WhatsappNotificationsHook see the posted notification before this class rewrites its
     * actions.
     */
    @Override
    public void handleHookResult(NotificationHookParams param) {
        WhatsappNotificationsHook.getInstance().onNotificationPosted(param);
        rewriteNotificationActions(param);
    }

    /**
     * Installs the BootReceiver replacement and the app-level hooks when the package loads.
     */
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        hookBootReceiver(lpparam);
        hookWhatsappApp(lpparam);
    }

    /**
     * Handles intents naming this class's log tag as initiator, and only while integration is
     * enabled. The items in the intent are shown in a conversation popup on the status bar view,
     * and the conversations the user checks are broadcast to BootReceiver as a mark-as-read
     * request, reusing the intent's UUID or a new one. Returns true for any such intent, even if
     * showing the popup failed.
     */
    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, final Context context, final Intent intent) {
        boolean result = false;

        if (AppSettings.getXposedReadonlySettings().isWhatsappNotificationsIntegrationEnabled()) {
            String initiator = intent.getStringExtra("initiator");

            if (!TextUtils.isEmpty(initiator) && initiator.equalsIgnoreCase(getLogTag())) {
                try {
                    ArrayList<WhatsappConversationItem> items = parseItems(
                            intent.getStringExtra(JID_TO_MARK_AS_READ));
                    // mStatusBarView is read reflectively from the status bar object that the
                    // StatusBarHook holds.
                    View statusBar = ((View) ReflectUtils.getFieldValue(statusBarHook.getStatusBar(),
                            "mStatusBarView", "XNotifications"));

                    PopupHelper.showConversationPopup(context,
                            statusBar, null, items, new PopupHelper.ResultCallback() {
                                @Override
                                public void onResult(int result, Intent data) {
                                    if (result == Activity.RESULT_OK) {
                                        ArrayList<WhatsappConversationItem> checkedConversations = data.
                                                getParcelableArrayListExtra("PopupWindowResult");

                                        if (!checkedConversations.isEmpty()){
                                            String uuid = intent.getStringExtra(WA_MARK_AS_READ_ACTION_UUID);
                                            Intent bootReceiverIntent = buildBootReceiverIntent(
                                                    checkedConversations,
                                                    TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid);

                                            context.sendBroadcast(bootReceiverIntent);
                                        }
                                    }
                                }
                            });
                }
                catch (Throwable e) {
                    logger.logException("Error handling intent to SystemUI", e);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Exact package-name match, ignoring case.
     */
    @Override
    public boolean isPackageAllowed(String packageName) {
        return packageName.equalsIgnoreCase("com.whatsapp");
    }
}
