/*
 * handleHookResult runs on each notification it is given. It gates on the setting, a content
 * intent and the added-key flag, registers the in-app receiver once, and lets the subclass parse
 * the conversation. It then builds a broadcast PendingIntent for the module's receiver and appends
 * it as an action. The receiver field is per hook instance; parseConversation, onEvent and
 * markConversationsRead are the subclass's hooks, and the base markConversationsRead does nothing.
 * Any failure is caught and logged.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;

/**
 * Adds "Mark as read" to the mail notifications of Gmail and Inbox. The subclass reads the
 * conversation from the notification's content intent; the action sends it to the module's
 * GmailMarkAsReadReceiver, which marks it read through the Gmail API and then tells the mail app,
 * whose process marks it read in its own database.
 */
public abstract class GmailMarkAsReadHook implements HookCallback {
    /**
     * An extras flag set on notifications that already have the action, so a notification passing
     * through the hook again does not get a second one.
     */
    private static final String ACTION_ADDED_KEY = "GMAIL_MARK_AS_READ_HOOK_KEY";
    /**
     * The in-app receiver filters broadcasts on this exact action string.
     */
    public static final String MARK_AS_READ_ACTION = "com.Dorvadex.Xposed.XNotifications_GMAIL_MARK_AS_READ";
    /**
     * Null until the first handled notification; held per hook instance, so each instance
     * registers only once.
     */
    private BroadcastReceiver markAsReadReceiver;

    protected Logger logger = new XposedLogger("XNotifications-GmailInboxMarkAsReadHook");

    /**
     * The two public constructors fill different fields; those a constructor doesn't take stay
     * null, so getAccountName may be null and is sent as such.
     */
    protected static class ConversationInfo {
        private final String conversationId;
        private final String accountName;
        private final String title;
        private final String folder;

        public ConversationInfo(String conversationId, String title) {
            this(conversationId, null, title, null);
        }

        public ConversationInfo(String conversationId, String accountName, String folder) {
            this(conversationId, accountName, null, folder);
        }

        private ConversationInfo(String conversationId, String accountName, String title, String folder) {
            this.conversationId = conversationId;
            this.accountName = accountName;
            this.title = title;
            this.folder = folder;
        }

        public String getConversationId() {
            return conversationId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getTitle() {
            return title;
        }

        public String getFolder() {
            return folder;
        }
    }

    /**
     * The conversation of a notification, or null when it is not a mail notification; log
     * collects what was read, for the debug log.
     */
    protected abstract ConversationInfo parseConversation(NotificationHookParams hookParams, NotificationData data, Intent contentIntent, StringBuilder log);

    protected void onEvent(String eventName, String properties) {
    }

    /**
     * Called by the in-app receiver with the broadcast's conversationIds and accountName extras,
     * either of which may be null; does nothing unless a subclass overrides it.
     */
    protected void markConversationsRead(String conversationIds, String accountName) {
    }

    protected boolean isGmailPackage(String packageName) {
        // A case-insensitive match on the whole package name.
        return "com.google.android.gm".equalsIgnoreCase(packageName);
    }

    protected boolean isInboxPackage(String packageName) {
        return "com.google.android.apps.inbox".equalsIgnoreCase(packageName);
    }

    /**
     * Gmail's own database of the account's mail, which only the mail app's process may open.
     */
    protected SQLiteDatabase openMailstoreDatabase(String accountName) {
        // The account name becomes part of the file name, e.g. mailstore.<account>.db;
        // OPEN_READWRITE without a create flag fails rather than creating a missing file.
        return SQLiteDatabase.openDatabase("/data/data/com.google.android.gm/databases/mailstore." + accountName + ".db",
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Adds a localized "Mark as read" action after the notification's own actions, and marks the
     * notification with addedKey so that it gets the action once.
     */
    static void addMarkAsReadAction(NotificationHookParams hookParams, AppSettings settings, PendingIntent intent, String addedKey) {
        Notification notification = hookParams.getNotification();
        String title = Localization.fromSettings(settings).localize("Mark as read");
        // A notification without actions has a null array, treated as empty so that the new action
        // becomes the only one.
        Notification.Action[] actions = notification.actions == null ? new Notification.Action[0] : notification.actions;
        // copyOf grows the array by one and keeps the existing actions in place; e.g. two actions
        // become three, with the new one last.
        actions = Arrays.copyOf(actions, actions.length + 1);
        actions[actions.length - 1] = new Notification.Action(android.R.drawable.screen_background_light_transparent, title, intent);
        notification.actions = actions;
        notification.extras.putBoolean(addedKey, true);
        // The changed notification is handed back on the params for the hook's caller to use.
        hookParams.setNotification(notification);
    }

    /**
     * Registers once, in the mail app's process, the receiver through which the module marks the
     * conversations that the server has marked read in the app's own database as well.
     */
    private void registerMarkAsReadReceiver(Context context) {
        // The null check makes repeated calls register only one receiver per hook instance.
        if (markAsReadReceiver == null) {
            markAsReadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    markConversationsRead(intent.getStringExtra("conversationIds"), intent.getStringExtra("accountName"));
                }
            };
            // Registered with the notification's context, so the receiver runs in that app's
            // process, where its database can be opened.
            context.registerReceiver(markAsReadReceiver, new IntentFilter(MARK_AS_READ_ACTION));
        }
    }

    @Override
    public void handleHookState(NotificationHookData hookData) {
    }

    @Override
    public void handleHookResult(NotificationHookParams hookParams) {
        AppSettings settings = AppSettings.getXposedReadonlySettings();
        Notification notification = hookParams.getNotification();
        // Skips when the feature is off, when there is no content intent to read the conversation
        // from, or when the action was already added.
        if (!settings.isGmailMarkAsReadEnabled() || notification.contentIntent == null
                || notification.extras.getBoolean(ACTION_ADDED_KEY, false)) {
            return;
        }

        try {
            Context context = hookParams.getContext();
            // Registration comes before parsing, so the receiver exists even for notifications
            // that turn out not to be mail.
            registerMarkAsReadReceiver(context);
            // The conversation details come from the Intent inside the content PendingIntent, read
            // by reflection.
            Intent contentIntent = ReflectUtils.getIntentFromPendingIntent(notification.contentIntent);
            NotificationData data = NotificationData.fromNotification(notification, hookParams.getNotificationId(),
                    hookParams.getTag(), context.getPackageName());
            StringBuilder log = new StringBuilder();
            ConversationInfo conversation = parseConversation(hookParams, data, contentIntent, log);
            // The collected log text follows the package name directly, with no separator added.
            logger.debug("Conversation parsed from " + context.getPackageName() + log);
            // A null or empty id means no conversation was found, and the notification is left
            // unchanged.
            if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
                return;
            }

            // The explicit component sends the broadcast to the module's own receiver class, not
            // to the mail app.
            Intent intent = new Intent().setComponent(new ComponentName("com.Dorvadex.Xposed.XNotifications",
                    "com.Dorvadex.Xposed.XNotifications.Service.GmailMarkAsReadReceiver"));
            intent.putExtra("conversationId", conversation.getConversationId());
            intent.putExtra("accountName", conversation.getAccountName());
            // Passes this hook's tag, so the receiver can log under it.
            intent.putExtra("logTag", logger.getTag());
            // The notification id is the request code, so each notification gets its own
            // PendingIntent. Notifications that share an id share one intent, and
            // FLAG_UPDATE_CURRENT lets the latest one's extras replace the earlier ones.
            PendingIntent markAsReadIntent = PendingIntent.getBroadcast(context, hookParams.getNotificationId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            addMarkAsReadAction(hookParams, settings, markAsReadIntent, ACTION_ADDED_KEY);
        } catch (Throwable e) {
            // Catching Throwable keeps reflection and parsing errors out of the hooked app's
            // notification path.
            logger.logException("Error adding the mark as read action", e);
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
    }

    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent intent) {
        return false;
    }
}
