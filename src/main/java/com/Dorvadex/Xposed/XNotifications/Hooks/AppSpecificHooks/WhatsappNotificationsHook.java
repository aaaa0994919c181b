/*
 * Splits WhatsApp's single grouped message notification into one notification per contact, by
 * hooking WhatsApp classes and NotificationManager inside the app's process. initHooks scans
 * WhatsApp classes for the notification-updater Runnable, the Conversation activity and classes
 * that hand out a conversations list, then installs hooks on them and on NotificationManager's
 * cancel methods. While the updater runs, replaceRunNotifications repeats the original run once
 * per contact with unseen messages and publishes that contact in currentJid and hookThreadId. The
 * conversations-getter hook then returns only that contact's conversation, and
 * onNotificationPosted reads the same fields to retag, regroup, silence and retarget the
 * notification. replaceCancel uses activeConversationJid, kept by the activity hooks, to redirect
 * cancels of id 1 to the per-contact notifications.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class WhatsappNotificationsHook {

    /**
     * Monitor held by the replaced updater run, so only one thread at a time can set currentJid,
     * allowedJid and hookThreadId.
     */
    private static Object LOCK = new Object();
    /**
     * Lazily created by getInstance; all hook callbacks close over this one object, so they share
     * its jid fields.
     */
    private static WhatsappNotificationsHook instance = null;
    private Logger logger = new XposedLogger("XNotifications-SplitNotifications");
    /**
     * Set by initHooks when a Runnable with the updater's constructor shape is found; while it is
     * null the run and constructor hooks are not installed and initHooks scans again on the next
     * call.
     */
    private Class<?> updateNotificationsRunnableClass = null;
    /**
     * Contact being notified inside the per-contact loop of replaceRunNotifications, and null
     * outside it; the getter hook filters only when it is set, and onNotificationPosted prefers it
     * over the notification tag.
     */
    private String currentJid = null;
    /**
     * Id of the thread inside replaceRunNotifications, or Long.MIN_VALUE when none is; the getter
     * hook compares against it so that calls from other threads get the unfiltered list.
     */
    private long hookThreadId = Long.MIN_VALUE;
    /**
     * First contact of the current updater run, the only one whose notification keeps its sound;
     * null means isAllowedJid accepts every jid.
     */
    private String allowedJid = null;
    /**
     * jid extra of the Conversation activity, recorded in onCreate and cleared in onPause;
     * replaceCancel tries this contact's notification first.
     */
    private String activeConversationJid = null;

    /**
     * Creates the shared instance on first call and returns that same object afterwards.
     */
    public static WhatsappNotificationsHook getInstance() {
        if (instance == null) {
            instance = new WhatsappNotificationsHook();
        }
        return instance;
    }

    // Runs the original updater once per contact with unseen messages, so each contact gets its own notification
    private Object replaceRunNotifications(XC_MethodHook.MethodHookParam param) {
        // Published before any original run, so that getter calls made by the nested original runs
        // on this thread are filtered to currentJid.
        hookThreadId = Thread.currentThread().getId();
        Object result = null;
        boolean called = false;

        try {
            AppSettings settings = AppSettings.getXposedReadonlySettings();
            // Splitting happens only when the tracker locates its unseen-count field, the un-group
            // setting is on and NotificationHelper reports the module active; otherwise control
            // falls to the single original run below.
            if (WhatsappUnseenTracker.getInstance().detectUnseenField() && settings.isUnGroupWhatsappNotificationsEnabled() && NotificationHelper.isActive(settings)) {
                ArrayList<Pair<String, Integer>> contacts = WhatsappUnseenTracker.getInstance().getContactsWithUnseen();
                logger.debug("Hooking notifications thread. Contacts size: " + contacts.size() + ", contact with sound allowed: " + (contacts.size() > 0 ? contacts.get(0).first : "none"));
                // Only the first listed contact keeps sound: with contacts [(A,3),(B,1)],
                // allowedJid is A, and B's notification is silenced in onNotificationPosted.
                allowedJid = (contacts.size() > 0) ? contacts.get(0).first : null;
                Map contactsMap = WhatsappUnseenTracker.getInstance().getContactsMap();
                called = false;

                for (int i = 0; i < contacts.size(); i++) {
                    Pair<String, Integer> contact = contacts.get(i);
                    logger.debug("Notifying jid: " + contact.first);
                    currentJid = contact.first;
                    // Writes this contact's unseen count into the tracker's map before the
                    // original run and 0 after it. For [(A,3),(B,1)] the map gets A=3, a run, A=0,
                    // then B=1, a run, B=0.
                    WhatsappUnseenTracker.getInstance().setUnseenCount(contactsMap, contact.first, contact.second);
                    result = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    logger.debug("Finished notifying jid: " + contact.first);
                    currentJid = null;
                    WhatsappUnseenTracker.getInstance().setUnseenCount(contactsMap, contact.first, 0);
                }
                // True only when at least one contact was processed; an empty contact list
                // therefore still gets one plain original run.
                called = !contacts.isEmpty();
            }

            if (!called) {
                result = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            }
        } catch (Throwable exception) {
            try {
                logger.logException("WhatsappNotificationsUpdater.run replacement encountered an error", exception);
            } catch (Throwable th) {
                return result;
            } finally {
                currentJid = null;
                allowedJid = null;
                hookThreadId = Long.MIN_VALUE;
            }
            return null;
        }
        // Clearing the fields makes later notifications fall back to their own tags and stops the
        // getter hook from filtering.
        currentJid = null;
        allowedJid = null;
        hookThreadId = Long.MIN_VALUE;
        return result;
    }

    /**
     * Builds the JSON text of an array holding each non-empty CharSequence entry as a string,
     * skipping nulls, empty strings and other types. A null or empty list yields "", and ["hi",
     * "", null] yields an array containing only hi.
     */
    public static String joinLines(ArrayList lines) {
        if (lines == null || lines.size() <= 0) {
            return "";
        }
        JSONArray jList = new JSONArray();
        for (Object line : lines) {
            if (line != null && (line instanceof CharSequence)) {
                String lineStr = line.toString();
                if (!TextUtils.isEmpty(lineStr)) {
                    jList.put(lineStr);
                }
            }
        }
        return jList.toString();
    }

    /**
     * Broadcasts the text of one contact's notification as a QR_NEW_NOTIFICATION intent carrying
     * the jid and the JSON-joined lines; nothing is sent for a null context or notification, or
     * for an empty jid.
     */
    private void broadcastLines(Context context, String jid, Notification notification, AppSettings sets) {
        if (context != null) {
            if (notification == null || TextUtils.isEmpty(jid)) {
                return;
            }
            String quickRepliesCurrentContactId = sets.getWhatsappQuickReplyDialogCurrentContact();
            // When a quick-reply contact is set, the heads-up flag in the extras is true exactly
            // for notifications whose jid matches that contact ignoring case, and false for the
            // rest.
            if (!(TextUtils.isEmpty(quickRepliesCurrentContactId) || notification.extras == null)) {
                notification.extras.putBoolean("IS_NOTIFICATION_HEADS_UP_DISABLED", jid.equalsIgnoreCase(quickRepliesCurrentContactId));
            }
            NotificationData notificationData = NotificationData.fromNotification(notification, 1, jid, "com.whatsapp");
            if (notificationData != null) {
                ArrayList lines = new ArrayList();
                // Text is taken from the first non-empty source in order: the lines list, then the
                // big text, then the plain text.
                if (notificationData.getLines().size() > 0) {
                    lines.addAll(notificationData.getLines());
                } else if (!TextUtils.isEmpty(notificationData.getBigText())) {
                    lines.add(notificationData.getBigText());
                } else if (!TextUtils.isEmpty(notificationData.getText())) {
                    lines.add(notificationData.getText());
                }
                // A notification with no usable text produces no broadcast.
                if (!lines.isEmpty()) {
                    String joinedLines = joinLines(lines);
                    if (!TextUtils.isEmpty(joinedLines)) {
                        Intent lineIntent = new Intent("QR_NEW_NOTIFICATION");
                        lineIntent.putExtra("jid", jid);
                        lineIntent.putExtra("LINES_KEY", joinedLines);
                        lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.sendBroadcast(lineIntent);
                    }
                }
            }
        }
    }

    /**
     * Tracks which chat is open, so replaceCancel can cancel that contact's notification. Each of
     * the two hooks is installed in its own try, so a failure to hook onCreate still lets onPause
     * be hooked.
     */
    private void hookConversationActivity(Class conversationClass) {
        try {
            XposedHelpers.findAndHookMethod(conversationClass, "onCreate", Bundle.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                    super.beforeHookedMethod(param);
                    try {
                        // Runs before the activity's own onCreate and reads the jid extra of the
                        // launching intent, which the retargeted content intents in
                        // onNotificationPosted also set.
                        activeConversationJid = ((Activity) param.thisObject).getIntent().getStringExtra("jid");
                        logger.verbose("Conversation onCreate, Active conversation jid: " + activeConversationJid);
                    } catch (Throwable throwable) {
                        logger.logException("Error in conversation onCreate", throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            logger.logException("Error hooking conversation onCreate", throwable);
        }
        try {
            XposedHelpers.findAndHookMethod(conversationClass, "onPause", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                    super.beforeHookedMethod(param);
                    try {
                        // Clearing on pause means a chat in the background no longer counts as
                        // active for cancels.
                        activeConversationJid = null;
                        logger.verbose("Conversation onPause, reset active conversation jid");
                    } catch (Throwable throwable) {
                        logger.logException("Error in conversation onCreate", throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            logger.logException("Error hooking conversation onCreate", throwable);
        }
    }

    /**
     * Finds classes that hand out the conversations list and replaces each getter, so that during
     * a per-contact updater run the list holds only the current contact's conversations.
     */
    private void hookConversationsManager(Class conversationsManagerPoi, String packageName, int packageVersionCode) {
        try {
            // The name must equal com.whatsapp plus the simple name, so only top-level classes
            // directly in that package pass; a nested class's name contains the outer class and a
            // $ sign, so it fails.
            if (conversationsManagerPoi.getName().equalsIgnoreCase(String.format("com.whatsapp.%s", conversationsManagerPoi.getSimpleName()))) {
                if (matchesConversationsClass(conversationsManagerPoi, packageName, packageVersionCode)) {
                    logger.debug("ConversationsManagerPOI: " + conversationsManagerPoi);
                    ArrayList<Method> conversationsGetters = new ArrayList();
                    // Every declared method that matches the version-specific getter shape is
                    // hooked, not only the first match.
                    for (Method method : conversationsManagerPoi.getDeclaredMethods()) {
                        if (isConversationsGetter(method, packageName, packageVersionCode)) {
                            logger.debug("Adding method " + method);
                            conversationsGetters.add(method);
                        }
                    }
                    if (!conversationsGetters.isEmpty()) {
                        for (Method getConversations : conversationsGetters) {
                            try {
                                XposedBridge.hookMethod(getConversations, new XC_MethodReplacement() {
                                    @Override
                                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) {
                                        Object conversations;
                                        try {
                                            // Only filter while the updater thread is notifying a single contact
                                            if (Thread.currentThread().getId() != hookThreadId || TextUtils.isEmpty(currentJid)) {
                                                logger.debug("Stack trace: " + ReflectUtils.exceptionToString(new Throwable("Posting notification")));
                                                conversations = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                            } else {
                                                logger.debug("GetConversations method replaced, returning jid: " + currentJid + "\\r\\n" + ReflectUtils.exceptionToString(new Throwable("Stack trace")));
                                                // The filtered list is a new instance of the
                                                // method's declared return type, so that type needs
                                                // a public no-argument constructor. If creating it
                                                // fails, the catch below returns the original list
                                                // unfiltered.
                                                ArrayList returnValue = (ArrayList) XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                                ArrayList newReturnValue = (ArrayList) ((Method) param.method).getReturnType().newInstance();
                                                conversations = newReturnValue;
                                                // Keeps only conversations that mention currentJid:
                                                // for a list [A, B, C] and currentJid B, the result
                                                // is [B].
                                                for (Object conversation : returnValue) {
                                                    if (containsJid(conversation, currentJid)) {
                                                        newReturnValue.add(conversation);
                                                    }
                                                }
                                            }
                                        } catch (Throwable exception) {
                                            // The original getter is called again as a fallback;
                                            // if that also throws, the caller receives null.
                                            logger.logException("Error in " + param.method + " hook, returning default", exception);
                                            try {
                                                conversations = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                            } catch (Throwable th) {
                                                logger.logException("Error returning default result for " + param.method, exception);
                                                return null;
                                            }
                                        }
                                        return conversations;
                                    }
                                });
                                logger.debug("getConversations method hooked: " + getConversations);
                            } catch (Throwable exception) {
                                logger.logException("Error hooking " + getConversations, exception);
                            }
                        }
                    }
                }
            }
        } catch (Throwable exception) {
            logger.logException("WhatsappNotificationsUpdater.queryConversationsManagerClass encountered an error", exception);
        }
    }

    // Builds below this version code keep the conversations list in a static field
    private boolean matchesConversationsClass(Class conversationsManagerPoi, String packageName, int packageVersionCode) {
        // The same 451542 threshold also appears in isConversationsGetter, so both checks have to
        // change together to keep class and method shapes consistent.
        if (packageVersionCode < 451542) {
            return hasConversationsListField(conversationsManagerPoi);
        }
        return hasRunnableShape(conversationsManagerPoi);
    }

    /**
     * A String entry matches when it equals the jid ignoring case. For any other object, each
     * non-static String field declared on its own class, not on superclasses, is read until one
     * equals the jid.
     */
    private boolean containsJid(Object conversation, String currentJid) {
        boolean jidFound = false;
        if (conversation instanceof String) {
            // instanceof has already ruled out null here, and the comparison ignores case, like
            // the field comparisons below.
            return conversation != null && currentJid.equalsIgnoreCase((String) conversation);
        } else {
            Field[] declaredFields = conversation.getClass().getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (i < length) {
                Field field = declaredFields[i];
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    Object value;
                    try {
                        field.setAccessible(true);
                        value = field.get(conversation);
                        if (value != null && currentJid.equalsIgnoreCase((String) value)) {
                            jidFound = true;
                            break;
                        }
                    } catch (Throwable th) {
                    }
                }
                i++;
            }
            return jidFound;
        }
    }

    /**
     * Cancels the per-contact notification posted under tag = jid and the tracker's id for that
     * jid. It returns false, without cancelling anything, when the tracker reports
     * Integer.MIN_VALUE, meaning it knows no id for the jid.
     */
    private boolean cancelGroupNotification(String tag, NotificationManager notificationManager) {
        int id = (int) WhatsappUnseenTracker.getInstance().queryJidId(tag);
        if (id == Integer.MIN_VALUE) {
            return false;
        }
        notificationManager.cancel(tag, id);
        return true;
    }

    /**
     * Getter shape for builds below 451542: public, static, no parameters, and a return type of
     * ArrayList or a subclass.
     */
    private boolean isStaticConversationsGetter(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && method.getParameterTypes().length == 0 && ArrayList.class.isAssignableFrom(method.getReturnType());
    }

    /**
     * The threshold matches matchesConversationsClass: static getters for older builds, instance
     * getters from 451542 on.
     */
    private boolean isConversationsGetter(Method method, String packageName, int packageVersionCode) {
        if (packageVersionCode < 451542) {
            return isStaticConversationsGetter(method);
        }
        return isInstanceConversationsGetter(method);
    }

    private Object replaceCancel(XC_MethodHook.MethodHookParam param) {
        try {
            // Cancels are redirected only while notifications are un-grouped.
            AppSettings settings = AppSettings.getXposedReadonlySettings();
            if (!settings.isUnGroupWhatsappNotificationsEnabled() || !NotificationHelper.isActive(settings)) {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            }
            String firstArgs = "";
            int i = 0;
            while (i < param.args.length && i != 2) {
                if (i > 0) {
                    firstArgs = firstArgs + ", ";
                }
                firstArgs = firstArgs + (param.args[i] == null ? "null" : param.args[i]);
                i++;
            }
            // With a single parameter, as in cancel(int), there is no tag and the id is the first
            // argument. Otherwise the tag is the first argument (null becomes "") and the id is
            // the second, which also holds for cancelAsUser(tag, id, user).
            String tag = ((Method) param.method).getParameterTypes().length == 1 ? "" : param.args[0] == null ? "" : (String) param.args[0];
            int id = ((Method) param.method).getParameterTypes().length == 1 ? ((Integer) param.args[0]).intValue() : ((Integer) param.args[1]).intValue();
            // A two-argument cancel with id Integer.MAX_VALUE is rewritten to id 1 and passed
            // straight to the original, skipping the redirection below; cancel("A", MAX_VALUE)
            // becomes cancel("A", 1).
            if (id == Integer.MAX_VALUE && param.args.length == 2) {
                param.args[1] = 1;
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            } else if (id != 1) {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            } else {
                // Id 1 is redirected to the per-contact notifications
                if (TextUtils.isEmpty(activeConversationJid) || !cancelGroupNotification(activeConversationJid, (NotificationManager) param.thisObject)) {
                    logger.debug("Cancel called for id " + id + " and tag " + tag + ", stacktrace: \\r\\n" + ReflectUtils.exceptionToString(new Throwable("Cancel")));
                    // An empty tag cancels every notification of this manager. A tag with a known
                    // tracker id cancels the per-contact notification and then also the original
                    // (tag, 1); for example cancel("A", 1) with id 7 for A cancels ("A", 7) and
                    // ("A", 1).
                    if (TextUtils.isEmpty(tag)) {
                        ((NotificationManager) param.thisObject).cancelAll();
                    } else if (cancelGroupNotification(tag, (NotificationManager) param.thisObject)) {
                        XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }
                    return null;
                }
                // After the active contact's notification is cancelled, the original cancel call
                // is still made; null is returned because the cancel methods return nothing.
                XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                return null;
            }
        } catch (Throwable exception) {
            // Any error falls back to the unmodified original cancel, and to null if that throws
            // too.
            logger.logException("WhatsappNotificationsUpdater cancel replacement encountered an error", exception);
            try {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            } catch (Throwable th) {
                return null;
            }
        }
    }

    /**
     * Shape used for builds from 451542 on. The class must declare a public, final, non-static
     * ArrayList field and a private, non-static boolean method taking (String, long). Only whether
     * they exist matters; the first match of each ends its search.
     */
    private boolean hasRunnableShape(Class candidateClass) {
        Field conversationsListField = null;
        for (Field field : candidateClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && ArrayList.class.isAssignableFrom(field.getType())) {
                conversationsListField = field;
                break;
            }
        }
        if (conversationsListField != null) {
            Method methodWithConversationsListArg = null;
            for (Method method : candidateClass.getDeclaredMethods()) {
                if (Modifier.isPrivate(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Boolean.TYPE && method.getParameterTypes().length == 2 && method.getParameterTypes()[0] == String.class && method.getParameterTypes()[1] == Long.TYPE) {
                    methodWithConversationsListArg = method;
                    break;
                }
            }
            if (methodWithConversationsListArg != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Instance counterpart of isStaticConversationsGetter: public, non-static, no parameters, and
     * returning ArrayList or a subclass.
     */
    private boolean isInstanceConversationsGetter(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && method.getParameterTypes().length == 0 && ArrayList.class.isAssignableFrom(method.getReturnType());
    }

    /**
     * Shape for builds below 451542: the class declares a private, static, final ArrayList field.
     */
    private boolean hasConversationsListField(Class candidateClass) {
        Field conversationsListField = null;
        for (Field field : candidateClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPrivate(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && ArrayList.class.isAssignableFrom(field.getType())) {
                conversationsListField = field;
                logger.debug("conversationsListField: " + conversationsListField);
                break;
            }
        }
        return conversationsListField != null;
    }

    /**
     * Routes every overload of cancel and cancelAsUser through replaceCancel, then hooks the
     * updater's constructor and run. Each hook is installed in its own try, so one failure does
     * not block the rest.
     */
    private void hookNotificationManager() {
        try {
            XposedBridge.hookAllMethods(NotificationManager.class, "cancel", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) {
                    return replaceCancel(param);
                }
            });
        } catch (Throwable exception) {
            logger.logException("WhatsappNotificationsUpdater.hook cancel encountered an error", exception);
        }
        try {
            XposedBridge.hookAllMethods(NotificationManager.class, "cancelAsUser", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) {
                    return replaceCancel(param);
                }
            });
        } catch (Throwable exception) {
            logger.logException("WhatsappNotificationsUpdater.hook cancel encountered an error", exception);
        }
        // Without a found updater class only the cancel hooks exist, and notifications are not
        // split.
        if (updateNotificationsRunnableClass == null) {
            logger.logError("_updateNotificationsRunnableClass is null");
        } else {
            try {
                XposedBridge.hookAllConstructors(updateNotificationsRunnableClass, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        try {
                            AppSettings sets = AppSettings.getXposedReadonlySettings();
                            // The constructor argument is changed only when un-grouping, the app,
                            // the WhatsApp integration and the module's active state are all
                            // enabled; otherwise the constructor runs untouched.
                            if (sets.isUnGroupWhatsappNotificationsEnabled() && sets.isAppEnabled() && sets.isWhatsappNotificationsIntegrationEnabled() && NotificationHelper.isActive(sets)) {
                                StringBuilder logMessage = new StringBuilder(updateNotificationsRunnableClass.getName() + " ctor called");
                                for (Object arg : param.args) {
                                    logMessage.append("\\r\\n" + arg);
                                }
                                if (param.args.length > 0) {
                                    // Replaces the first constructor argument with null before the
                                    // original constructor sees it; the arguments are logged
                                    // first, so the log shows the values passed in.
                                    param.args[0] = null;
                                }
                                logger.debug(logMessage.toString());
                            }
                        } catch (Throwable throwable) {
                            logger.logException("Error in ctor hook", throwable);
                        }
                    }
                });
            } catch (Throwable exception) {
                logger.logException("Error hooking ctor", exception);
            }
            try {
                XposedHelpers.findAndHookMethod(updateNotificationsRunnableClass, "run", new XC_MethodReplacement() {
                    @Override
                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) {
                        // Holding LOCK stops two updater runs on different threads from
                        // overwriting each other's currentJid and hookThreadId.
                        synchronized (WhatsappNotificationsHook.LOCK) {
                            return replaceRunNotifications(param);
                        }
                    }
                });
            } catch (Throwable exception) {
                logger.logException("WhatsappNotificationsUpdater.hook encountered an error", exception);
            }
        }
    }

    /**
     * Does nothing without appInfo. While the updater class is not yet known it scans WhatsApp's
     * classes, hooks the Conversation activity and matching conversation-list classes, records the
     * updater class, and finally installs the NotificationManager and updater hooks.
     */
    public void initHooks(ApplicationInfo appInfo, ClassLoader classLoader, String packageName, int packageVersion) {
        logger.debug("init called");
        if (appInfo != null) {
            try {
                if (updateNotificationsRunnableClass == null) {
                    // This debug hook is on its own, so a WhatsApp build without the class still
                    // gets the hooks below.
                    try {
                        XposedBridge.hookAllConstructors(classLoader.loadClass("com.whatsapp.util.br"), new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                                super.beforeHookedMethod(param);
                                logger.debug("br ctor\\r\\n" + ReflectUtils.exceptionToString(new Throwable("BR ctor")));
                            }
                        });
                    } catch (Throwable exception) {
                        logger.logException("Error hooking the br ctor", exception);
                    }
                    // Classes come from ReflectUtils.getPackageClasses and are filtered here by
                    // the com.whatsapp name prefix.
                    ArrayList<Class<?>> classes = ReflectUtils.getPackageClasses(appInfo, classLoader, "XNotifications");
                    for (Class currentClass : classes) {
                        if (currentClass.getName().startsWith("com.whatsapp")) {
                            if (currentClass.getName().equalsIgnoreCase("com.whatsapp.Conversation")) {
                                hookConversationActivity(currentClass);
                            }
                            // Classes that are not Runnables directly in com.whatsapp.notification
                            // go to hookConversationsManager, which applies its own package and
                            // shape filters. Runnables there are checked as updater candidates
                            // until one is found.
                            if (!currentClass.getName().equalsIgnoreCase(String.format("com.whatsapp.notification.%s", currentClass.getSimpleName())) || !Runnable.class.isAssignableFrom(currentClass)) {
                                hookConversationsManager(currentClass, packageName, packageVersion);
                            } else if (updateNotificationsRunnableClass == null) {
                                // The updater runnable takes at least four arguments, all booleans after the first
                                for (Constructor constructor : currentClass.getDeclaredConstructors()) {
                                    constructor.setAccessible(true);
                                    // The first parameter may be of any type. For example, (X,
                                    // boolean, boolean, boolean) matches, while (X, boolean, int,
                                    // boolean) and any three-parameter constructor do not.
                                    if (constructor.getParameterTypes().length >= 4) {
                                        boolean matched = true;
                                        for (int i = 1; i < constructor.getParameterTypes().length; i++) {
                                            if (constructor.getParameterTypes()[i] != Boolean.TYPE) {
                                                matched = false;
                                                break;
                                            }
                                        }
                                        if (matched) {
                                            updateNotificationsRunnableClass = currentClass;
                                            logger.debug("\\r\\nFound update notifications runnable: " + updateNotificationsRunnableClass.getName());
                                            // Leaves the constructor loop; once the field is set,
                                            // later Runnables in the package reach the plain
                                            // continue, so the first matching class is kept.
                                            break;
                                        }
                                    }
                                }
                                continue;
                            } else {
                                continue;
                            }
                        }
                    }
                    // Called after the scan, so the updater class found above is seen when its
                    // hooks are installed.
                    hookNotificationManager();
                }
            } catch (Throwable exception) {
                logger.logException("WhatsappNotificationsUpdater.init encountered an error", exception);
            }
        }
    }

    /**
     * Rewrites a posted WhatsApp notification so it stands alone for one contact: own tag, id,
     * group key and content intent, and silenced unless its jid is allowedJid.
     */
    public void onNotificationPosted(NotificationHookParams notificationParams) {
        String jid = null;
        // The jid comes from currentJid during an updater run, else from the notification tag,
        // else from the JID_TO_MARK_AS_READ extra. For example, with no run active and tag "A",
        // the jid is "A".
        if (TextUtils.isEmpty(getCurrentJid())) {
            if (TextUtils.isEmpty(notificationParams.getTag())) {
                jid = "";
            } else {
                jid = notificationParams.getTag();
            }
        } else {
            jid = getCurrentJid();
        }
        if (TextUtils.isEmpty(jid) && !(notificationParams.getNotification() == null || notificationParams.getNotification().extras == null)) {
            jid = notificationParams.getNotification().extras.getString("JID_TO_MARK_AS_READ", "");
        }
        AppSettings sets = AppSettings.getXposedReadonlySettings();
        if (NotificationHelper.isModuleEnabled(notificationParams.getContext()) && sets.isUnGroupWhatsappNotificationsEnabled()) {
            // In un-group mode a notification with no jid is logged and left unchanged.
            if (TextUtils.isEmpty(jid)) {
                logger.logException("JID is empty for posted notification in un-group mode", new Exception("Ungroup error"));
                return;
            }
            // Sent before the notification is modified, so it reads WhatsApp's own text;
            // broadcastLines may also set the heads-up extra on the notification.
            broadcastLines(notificationParams.getContext(), jid, notificationParams.getNotification(), sets);
            // Tag = jid together with the tracker's id gives each contact its own notification
            // slot, the same pair cancelGroupNotification cancels.
            notificationParams.setTag(jid);
            notificationParams.setNotificationId((int) WhatsappUnseenTracker.getInstance().queryJidId(jid));
            // Every contact other than allowedJid loses its sound, ticker text and raised
            // priority; outside an updater run allowedJid is null, so nothing is silenced.
            if (!isAllowedJid(jid)) {
                NotificationHelper.silenceNotification(notificationParams.getNotification());
                notificationParams.getNotification().tickerText = "";
                notificationParams.getNotification().priority = Notification.PRIORITY_DEFAULT;
            }
            try {
                String oldGroupKey = null;
                Field groupKeyField = ReflectUtils.findField(notificationParams.getNotification().getClass(), "mGroupKey");
                if (groupKeyField == null) {
                    logger.logError("Could not find mGroupKey");
                } else {
                    groupKeyField.setAccessible(true);
                    Object mGroupKey = groupKeyField.get(notificationParams.getNotification());
                    if (mGroupKey != null && (mGroupKey instanceof String)) {
                        oldGroupKey = (String) mGroupKey;
                    }
                    // Setting the private group key to the jid puts each contact in its own
                    // notification group instead of WhatsApp's shared one.
                    groupKeyField.set(notificationParams.getNotification(), jid);
                }
            } catch (Throwable exception) {
                logger.logException("Error changing group key", exception);
            }
            try {
                Intent intent = notificationParams.getNotification().contentIntent == null ? null : ReflectUtils.getIntentFromPendingIntent(notificationParams.getNotification().contentIntent);
                // The content intent is replaced only when the existing intent has no action or
                // the CHATS action; in any other case the original intent is kept and the method
                // returns.
                if (TextUtils.isEmpty(jid) || intent == null || !(TextUtils.isEmpty(intent.getAction()) || intent.getAction().equalsIgnoreCase("com.whatsapp.intent.action.CHATS"))) {
                    logger.logError("Content intent is null");
                    return;
                }
                // Using the jid as the action, together with the per-contact request code below,
                // keeps each contact's PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
                // overwrite another contact's intent.
                Intent newIntent = new Intent(jid, intent.getData(), notificationParams.getContext(), notificationParams.getContext().getClassLoader().loadClass("com.whatsapp.Conversation"));
                newIntent.putExtra("jid", jid);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Opens the Conversation activity with the jid extra, which the onCreate hook
                // reads back as activeConversationJid.
                notificationParams.getNotification().contentIntent = PendingIntent.getActivity(notificationParams.getContext(), (int) WhatsappUnseenTracker.getInstance().queryJidId(jid), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Throwable exception) {
                logger.logException("Error modifying intent", exception);
            }
        }
    }

    /**
     * True when no allowedJid is set, or when jid equals it ignoring case; a null jid is rejected
     * whenever allowedJid is set.
     */
    public boolean isAllowedJid(String jid) {
        return TextUtils.isEmpty(allowedJid) || (jid != null && allowedJid.equalsIgnoreCase(jid));
    }

    /**
     * Non-null only while replaceRunNotifications is inside its per-contact loop.
     */
    public String getCurrentJid() {
        return currentJid;
    }
}
