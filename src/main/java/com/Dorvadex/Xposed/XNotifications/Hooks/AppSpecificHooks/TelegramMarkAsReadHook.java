package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.Dorvadex.Shared.Pair2;
import com.Dorvadex.Xposed.XNotifications.Hooks.HookCallback;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookData;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.Hooks.StatusBarHook;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class TelegramMarkAsReadHook implements HookCallback {
    private Logger logger = new XposedLogger("XNotifications-" + getHookName());

    /**
     * Sends Telegram's message-heard broadcast, marking the dialog as read up to maxId.
     *
     * @param context
     * @param id
     * @param maxId
     * @throws android.app.PendingIntent.CanceledException
     */
    private void sendMarkAsReadBroadcast(Context context, long id, int maxId, boolean debugMode) throws PendingIntent.CanceledException {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("org.telegram.messenger.ACTION_MESSAGE_HEARD");
        intent.putExtra("dialog_id", id);
        intent.putExtra("max_id", maxId);

        if (debugMode)
            logger.debug("Marking as read id: " + id + ", max_id: " + maxId);

        PendingIntent.getBroadcast(context, maxId, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
    }

    /**
     * Lists dialogs with unread messages whose did appears in dialog_settings with flags=0, as
     * (did, last_mid) pairs. An error or a missing database gives an empty list.
     */
    private ArrayList<Pair2<Long, Integer>> getUnreadDialogs() {
        try {
            SQLiteDatabase dbTelegram = openChatsDatabase();

            if (dbTelegram == null)
                return new ArrayList<>();

            Cursor cursor = null;
            try {
                cursor = dbTelegram.rawQuery("SELECT did, last_mid FROM dialogs WHERE unread_count > 0 AND did in (SELECT did FROM dialog_settings WHERE flags=0)", null);
                ArrayList<Pair2<Long, Integer>> ret = new ArrayList<>();

                while (cursor.moveToNext()) {
                    ret.add(new Pair2<>(cursor.getLong(0), cursor.getInt(1)));
                }

                return ret;
            } finally {
                if (cursor != null)
                    cursor.close();
                dbTelegram.close();
            }
        } catch (Throwable tr) {
            logger.logException("Error in getUnreadDialogs", tr);

            return new ArrayList<>();
        }
    }

    public String getHookName() {
        return "TelegramMarkAsReadHook";
    }

    @Override
    public void handleHookState(NotificationHookData hookData) {
    }

    /**
     * Adds a mark-as-read action to Telegram "msg" notifications. Pressing it sends a broadcast to
     * Telegram's AppStartReceiver, whose onReceive is replaced in handleLoadPackage.
     */
    @Override
    public void handleHookResult(NotificationHookParams hookParams) {
        // This extra is set at the end, so a notification already handled is skipped.
        if (hookParams.getNotification().extras.getBoolean("TELEGRAM_MARK_AS_READ_HOOK_KEY", false))
            return;

        if (TextUtils.isEmpty(hookParams.getNotification().category) || !hookParams.getNotification().category.equalsIgnoreCase("msg"))
            return;

        final AppSettings settings = AppSettings.getXposedReadonlySettings();

        if (!settings.isAppEnabled())
            return;

        if (!settings.isTelegramMarkAsReadEnabled()) {
            logger.debug("Telegram integration not enabled");
            return;
        }

        Intent intent = new Intent("com.Dorvadex.Xposed.XNotifications.TELEGRAM_MARK_AS_READ");
        intent.setComponent(new ComponentName("org.telegram.messenger", "org.telegram.messenger.AppStartReceiver"));
        intent.putExtra("TELEGRAM_MARK_AS_READ_HOOK_KEY", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Localization localization = Localization.fromSettings(settings);
        // Runs a database query on every notification. The title says "all" when more than one
        // dialog is unread; a tap always marks every unread dialog either way.
        String actionTitle = getUnreadDialogs().size() > 1 ? localization.localize("Mark all as read") : localization.localize("Mark as read");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Random rnd = new Random(System.currentTimeMillis());
        // The request code is random so that each notification gets its own PendingIntent.
        int requestCode = rnd.nextInt();
        PendingIntent markAsReadIntent = PendingIntent.getBroadcast(hookParams.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action markAsReadAction = new Notification.Action(android.R.drawable.screen_background_light_transparent, actionTitle, markAsReadIntent);

        //Put first
        Notification.Action[] actions = new Notification.Action[hookParams.getNotification().actions == null ? 1 : hookParams.getNotification().actions.length + 1];

        for (int i = 0; i < actions.length - 1; i++) {
            actions[i + 1] = hookParams.getNotification().actions[i];
        }

        actions[0] = markAsReadAction;
        hookParams.getNotification().actions = actions;
        hookParams.getNotification().extras.putBoolean("TELEGRAM_MARK_AS_READ_HOOK_KEY", true);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        logger.debug("Telegram loaded");

        try {
            Class<?> appStartReceiver = lpparam.classLoader.loadClass("org.telegram.messenger.AppStartReceiver");

            XposedHelpers.findAndHookMethod(appStartReceiver, "onReceive", Context.class, Intent.class, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    try {
                        Context context = (Context) param.args[0];
                        Intent intent = (Intent) param.args[1];
                        boolean isMarkAsReadRequest = intent.getBooleanExtra("TELEGRAM_MARK_AS_READ_HOOK_KEY", false);

                        if (!isMarkAsReadRequest)
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                        if (!NotificationHelper.isModuleEnabled(context)) {
                            logger.debug(getHookName() + " - Trial expired, aborting");

                            Toast toast = Toast.makeText(context, "XNotifications trial expired, Telegram Mark as Read is disabled", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            return null;
                        }

                        boolean debugMode = AppSettings.getXposedReadonlySettings().isFullDebugEnabled();

                        if (debugMode)
                            logger.debug("In hooked receiver");

                        // Closes the notification shade after the tap.
                        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

                        ArrayList<Pair2<Long, Integer>> unreadDialogs = getUnreadDialogs();

                        for (Pair2<Long, Integer> unreadDialog : unreadDialogs) {
                            // One broadcast per unread dialog, each marking it read up to that
                            // dialog's last_mid.
                            sendMarkAsReadBroadcast(context.getApplicationContext(), unreadDialog.getFirst(), unreadDialog.getSecond(), debugMode);
                        }
                    } catch (Throwable tr) {
                        logger.logException("Error in Telegram boot receiver", tr);
                    }

                    return null;
                }
            });
        } catch (Throwable tr) {
            logger.logException("Error hooking Telegram boot receiver", tr);
        }
    }

    @Override
    public boolean shouldHandleIntent(StatusBarHook statusBarHook, Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean isPackageAllowed(String appPackageName) {
        // Throws on a null package name.
        return appPackageName.equalsIgnoreCase("org.telegram.messenger");
    }

    /**
     * Returns null when the file is missing. The handle is opened read-write; the caller closes
     * it.
     */
    protected SQLiteDatabase openChatsDatabase() {
        File dbFile = new File("/data/data/org.telegram.messenger/files/cache4.db");

        if (!dbFile.exists()) {
            logger.logError("Cannot find chats DB");
            return null;
        }

        return SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
