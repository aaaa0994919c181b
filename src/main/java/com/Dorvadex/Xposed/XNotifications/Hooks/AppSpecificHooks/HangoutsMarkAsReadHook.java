package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.util.HookHelper;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HangoutsMarkAsReadHook implements HookCallback {
    private Logger logger = new XposedLogger("XNotifications-" + getHookName().replace(" ", "_"));

    private void markConversationRead(SQLiteDatabase dbHangouts, String conversationId) {
        // Moves every watermark up to the latest message timestamp and clears the chat
        // notification flag, which is what makes a conversation count as read.
        String sql = "UPDATE conversations SET self_watermark=latest_message_timestamp, chat_watermark=latest_message_timestamp, hangout_watermark=latest_message_timestamp, has_chat_notifications=0";
        String[] sqlArgs = new String[0];

        // With no conversation id the statement has no WHERE clause and marks every conversation
        // in the database as read.
        if (!TextUtils.isEmpty(conversationId)) {
            sql = sql + " WHERE conversation_id=?";
            sqlArgs = new String[]{conversationId};
        }

        try {
            dbHangouts.execSQL(sql, sqlArgs);
        } catch (Throwable tr) {
            logger.logException("Error executing sql: " + sql, tr);
        }
    }

    /**
     * Runs inside the hooked Hangouts service when the injected action fires; the intent carries
     * the extras that handleHookResult put on the request intent.
     */
    private void markAsRead(Object notificationService, Intent intent) {
        String conversationId = intent.getStringExtra("FakeNotificationServiceConversationId");

        logger.debug("markAsRead, conversationId: " + conversationId);

        //Mark the conversation as read in every babel database
        ArrayList<SQLiteDatabase> babelDatabases = openBabelDatabases();
        for (SQLiteDatabase babelDatabase : babelDatabases) {
            try {
                markConversationRead(babelDatabase, conversationId);
            } finally {
                babelDatabase.close();
            }
        }

        //Also clear the notification
        if (notificationService != null && notificationService instanceof Context) {
            Context ctx = (Context) notificationService;
            // If the id extra is missing, Integer.MIN_VALUE is used, which cancels nothing unless
            // a notification has that id.
            int notificationId = intent.getIntExtra("FakeNotificationServiceNotificationId", Integer.MIN_VALUE);
            String notificationTag = intent.getStringExtra("FakeNotificationServiceNotificationTag");

            NotificationManager notMan = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notMan.cancel(notificationTag/*maybe null*/, notificationId);
        } else
            logger.logError("Not a context: " + (notificationService == null ? "NULL" : notificationService.getClass().getName()));
    }

    /**
     * Returns a new array one slot longer than the current actions, with the old actions copied to
     * the front and the last slot left null for the caller to fill; a null actions array gives a
     * single empty slot.
     */
    private Notification.Action[] growActions(Notification notification) {
        Notification.Action[] actionsAfter = null;

        if (notification.actions != null) {
            actionsAfter = new Notification.Action[notification.actions.length + 1];

            for (int i = 0; i < notification.actions.length; i++) {
                actionsAfter[i] = notification.actions[i];
            }
        } else
            actionsAfter = new Notification.Action[1];

        return actionsAfter;
    }

    /**
     * Opens every file in the Hangouts databases folder whose name starts with "babel" and ends
     * with "db", ignoring case, read-write; files that fail to open are logged and skipped, so the
     * list may be empty. The caller closes them.
     */
    private ArrayList<SQLiteDatabase> openBabelDatabases() {
        ArrayList<SQLiteDatabase> ret = new ArrayList<>();
        final File databasesDir = new File("/data/data/com.google.android.talk/databases");
        String[] files = databasesDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return dir.getAbsolutePath().equalsIgnoreCase(databasesDir.getAbsolutePath()) &&
                        !TextUtils.isEmpty(name) &&
                        (name.toLowerCase().startsWith("babel") &&
                                name.toLowerCase().endsWith("db"));
            }
        });

        // File.list returns null when the folder cannot be read, and then this loop throws.
        for (String filename : files) {
            try {
                SQLiteDatabase dbBabel = SQLiteDatabase.openDatabase(new File(databasesDir, filename).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                ret.add(dbBabel);
            } catch (Throwable tr) {
                logger.logException("Could not open babel db file: " + filename, tr);
            }
        }

        return ret;
    }

    public String getHookName() {
        return "HangoutsMarkAsReadHook";
    }

    @Override
    public void handleHookState(NotificationHookData hookData) {
    }

    /**
     * Adds a mark-as-read action to a Hangouts chat notification. The request intent targets
     * Hangouts' own NotificationService, whose onHandleIntent is replaced in handleLoadPackage.
     */
    @Override
    public void handleHookResult(NotificationHookParams hookParams) {
        final AppSettings settings = AppSettings.getXposedReadonlySettings();

        if (!settings.isHangoutsNotificationsIntegrationEnabled())
            return;

        Notification notification = hookParams.getNotification();

        //Skip notifications that already carry the action
        if (notification.extras.getBoolean("isFakeNotificationServiceActionAdded", false))
            return;

        try {
            Intent notificationIntent = ReflectUtils.getIntentFromPendingIntent(notification.contentIntent);
            boolean isChatNotification = notificationIntent.getBooleanExtra("reset_chat_notifications", false);

            // Goes on only if reset_chat_notifications is true or, when it is false,
            // is_chat_notification is true.
            if (!isChatNotification ? !notificationIntent.getBooleanExtra("is_chat_notification", false) : !isChatNotification) {
                logger.debug(ReflectUtils.intentToString(notificationIntent, "Not a conversation intent", true));
                return;
            }

            String conversationId = notificationIntent.getStringExtra("conversation_id");
            Localization localization = Localization.fromSettings(settings);
            // With no conversation id, markAsRead updates every conversation, so the title says
            // "all".
            String actionTitle = TextUtils.isEmpty(conversationId) ? localization.localize("Mark all as read") : localization.localize("Mark as read");

            Intent requestIntent = new Intent();
            requestIntent.setComponent(new ComponentName("com.google.android.talk", "com.google.android.apps.hangouts.notifications.NotificationService"));
            requestIntent.putExtra("isFakeNotificationService", true);
            requestIntent.putExtra("FakeNotificationServiceConversationId", conversationId);
            requestIntent.putExtra("FakeNotificationServiceNotificationId", hookParams.getNotificationId());
            requestIntent.putExtra("FakeNotificationServiceNotificationTag", hookParams.getTag());

            // The request code follows the notification's tag and id, so each notification keeps its
            // own PendingIntent and FLAG_UPDATE_CURRENT only refreshes the extras of the same one.
            PendingIntent markAsReadIntent = PendingIntent.getService(hookParams.getContext(), (hookParams.getTag() + "_" + hookParams.getNotificationId()).hashCode(), requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Action markAsReadAction = new Notification.Action(android.R.drawable.screen_background_light_transparent, actionTitle, markAsReadIntent);

            Notification.Action[] actions = growActions(notification);
            // The mark-as-read action goes in the last slot, after the app's own actions.
            actions[actions.length - 1] = markAsReadAction;
            notification.actions = actions;

            hookParams.setNotification(notification);

            logger.debug("Mark as read action added for conversation: " + conversationId);
            notification.extras.putBoolean("isFakeNotificationServiceActionAdded", true);

            //for Android Wear specific actions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && hookParams.getNotification().extras != null) {
                int tmpIconRes = 0;

                try {
                    // Looks for a check icon and then a done icon by name in the Hangouts package;
                    // if neither is found, or the lookup throws, the transparent system drawable
                    // is used.
                    tmpIconRes = hookParams.getContext().getResources().getIdentifier("quantum_ic_check_white_24", "drawable", "com.google.android.talk");

                    if (tmpIconRes == 0)
                        tmpIconRes = hookParams.getContext().getResources().getIdentifier("quantum_ic_done_white_24", "drawable", "com.google.android.talk");
                } catch (Throwable tr) {
                    tmpIconRes = android.R.drawable.screen_background_light_transparent;
                }

                if (tmpIconRes <= 0)
                    tmpIconRes = android.R.drawable.screen_background_light_transparent;

                final int iconRes = tmpIconRes;

                Notification.Action wearableAction = new Notification.Action(iconRes, markAsReadAction.title, markAsReadAction.actionIntent);

                // Wear reads its extra actions from the "actions" list in this bundle; the missing
                // bundle and list are created here.
                Bundle extensions = hookParams.getNotification().extras.getBundle("android.wearable.EXTENSIONS");
                if (extensions == null)
                    extensions = new Bundle();

                ArrayList<Notification.Action> wearableActions = extensions.getParcelableArrayList("actions");

                if (wearableActions == null)
                    wearableActions = new ArrayList<>();

                logger.debug("Wearable actions has " + wearableActions.size() + " actions");
                // Put first so it appears before the app's own watch actions.
                wearableActions.add(0/*put as first action*/, wearableAction);

                extensions.putParcelableArrayList("actions", wearableActions);
                hookParams.getNotification().extras.putBundle("android.wearable.EXTENSIONS", extensions);
            }
        } catch (Throwable tr) {
            logger.logException("Error in hookNotify", tr);
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            Class<?> notificationServiceClazz = lpparam.classLoader.loadClass("com.google.android.apps.hangouts.notifications.NotificationService");

            Method onHandleIntentMethod = null;

            while (notificationServiceClazz != null) {
                Method[] declaredMethods = notificationServiceClazz.getDeclaredMethods();

                for (Method declaredMethod : declaredMethods) {
                    if (declaredMethod.getName().equalsIgnoreCase("onHandleIntent")) {
                        onHandleIntentMethod = declaredMethod;
                        break;
                    }
                }

                if (onHandleIntentMethod != null)
                    break;

                notificationServiceClazz = notificationServiceClazz.getSuperclass();
            }

            if (onHandleIntentMethod == null) {
                logger.logError("Could not find onHandleIntent method");
                return;
            }

            // Replaces onHandleIntent on whichever class in the hierarchy declares it. Intents
            // without the isFakeNotificationService flag go to the original method, so Hangouts
            // works as before.
            XposedHelpers.findAndHookMethod(onHandleIntentMethod.getDeclaringClass(), onHandleIntentMethod.getName(), Intent.class, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    if (param.args == null || param.args.length == 0 || !(param.args[0] instanceof Intent))
                        return HookHelper.callOriginal(param);

                    Intent intent = (Intent) param.args[0];

                    if (!intent.getBooleanExtra("isFakeNotificationService", false))
                        return HookHelper.callOriginal(param);

                    // Once the module is off, the request is dropped with a toast and the original
                    // method is not called either.
                    if (!NotificationHelper.isModuleEnabled((Context)param.thisObject)) {
                        logger.debug(getHookName() + " - Trial expired, aborting " + getHookName());

                        Toast toast = Toast.makeText((Context)param.thisObject, "XNotifications trial expired, Mark as Read is disabled", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return null;
                    }

                    try {
                        markAsRead(param.thisObject, intent);
                    } catch (Throwable tr) {
                        logger.logException("Error in markAsRead", tr);

                        return null;
                    }

                    return null;
                }
            });
        } catch (Throwable e) {
            logger.logException("Error hooking Hangouts", e);
        }
    }

    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean isPackageAllowed(String appPackageName) {
        return !TextUtils.isEmpty(appPackageName) && appPackageName.equalsIgnoreCase("com.google.android.talk");
    }
}
