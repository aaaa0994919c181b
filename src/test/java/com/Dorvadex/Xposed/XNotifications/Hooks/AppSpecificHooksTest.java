/*
 * Exercises the per-app hooks the module installs for several messaging apps. Each test loads a
 * package through Hook.handleLoadPackage with the test's class loader, then calls hooked framework
 * or app methods through XposedBridge.callHooked. Subclasses of the apps' classes come from the
 * test class path. Where a hook reads an app database, that database is created at the absolute
 * path the hook opens. Settings flags are written to the shared AppSettings before load. Hooks are
 * cleared before and after each test, and any folders made for a database are deleted afterwards,
 * so no hooks or data reach the next test.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import com.google.android.apps.hangouts.notifications.NotificationService;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AppStartReceiver;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/** The actions and cancel rules the module adds to messaging apps, in those apps' processes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSpecificHooksTest.ShadowPendingIntentWithIntent.class)
public class AppSpecificHooksTest {
    /** The platform gives a PendingIntent's intent to privileged callers; here, the saved one. */
    @Implements(PendingIntent.class)
    public static class ShadowPendingIntentWithIntent extends ShadowPendingIntent {
        @Implementation
        protected Intent getIntent() {
            return getSavedIntent();
        }
    }

    /** The hooked app's Application, as the framework creates it. */
    static class HostApp extends Application {
        /**
         * attachBaseContext is protected, so the constructor attaches the given context itself.
         * The un-grouping test passes this object to the hooked Application.onCreate.
         */
        HostApp(Context base) {
            attachBaseContext(base);
        }
    }

    /** Hangouts' service; its own onHandleIntent records the intent. */
    public static class HangoutsService extends NotificationService {
        /**
         * Stays null while the hook consumes an intent. It is set only when the service's own
         * method runs.
         */
        Intent handled;

        @Override
        protected void onHandleIntent(Intent intent) {
            handled = intent;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests set flags and the first-install date here. The hooks then act on those values, as the
     * assertions show.
     */
    private final AppSettings settings = AppSettings.getSettings(context);
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);

    /**
     * Running both before and after removes hooks left by an earlier test, and those added by
     * load() in this one.
     */
    @Before
    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

    /**
     * The topmost folder appDatabase had to create, so removeAppData deletes only what the test
     * made.
     */
    private File madeDir;

    /** The app's own database at the path its code opens; the folders made for it go after the test. */
    private SQLiteDatabase appDatabase(String path, String... sql) {
        File file = new File(path);
        // Climbs until the next level up exists. For example, if /data exists but /data/data does
        // not, madeDir ends at /data/data.
        for (madeDir = file.getParentFile(); !madeDir.getParentFile().exists(); )
            madeDir = madeDir.getParentFile();
        // Folders are created only after madeDir is found, because the climb depends on which
        // folders do not exist yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Statements run in the order given, so each CREATE TABLE must come before its INSERT.
        for (String statement : sql)
            db.execSQL(statement);
        return db;
    }

    @After
    public void removeAppData() throws Exception {
        if (madeDir != null)
            try (Stream<Path> files = Files.walk(madeDir.toPath())) {
                // Sorting paths in reverse puts each child before its parent, so every folder is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
    }

    /**
     * Calls the module's entry point as the Xposed host would. Passing the test's class loader
     * lets the hooks find the app classes compiled into the tests.
     */
    private void load(String packageName) {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.classLoader = getClass().getClassLoader();
        new Hook().handleLoadPackage(param);
    }

    private Notification.Builder builder(String title) {
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText("see you at 5");
    }

    /**
     * Posts through the hook chain, then reads back what reached the manager under that id. The
     * result is null if nothing was posted.
     */
    private Notification post(int id, Notification notification) throws Throwable {
        Method notify = NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class);
        XposedBridge.callHooked(notify, nm, null, id, notification);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void telegramMessagesGetAMarkAsReadActionFirst() throws Throwable {
        settings.setTelegramMarkAsReadEnabled(true);
        load("org.telegram.messenger");

        Notification.Action reply = new Notification.Action(0, "Reply", null);
        Notification message = post(1, builder("Alice").setCategory("msg").addAction(reply).build());
        // Expects two actions: the added one sits in front of the app's own Reply.
        assertEquals(2, message.actions.length);
        assertEquals("Mark as read", message.actions[0].title.toString());
        Intent markAsRead = shadowOf(message.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(message.actions[0].actionIntent).isBroadcastIntent());
        assertEquals("org.telegram.messenger.AppStartReceiver", markAsRead.getComponent().getClassName());
        assertTrue(markAsRead.getBooleanExtra("TELEGRAM_MARK_AS_READ_HOOK_KEY", false));

        // A status-category notification gets no actions, so only message-category notifications
        // are changed.
        assertNull(post(2, builder("Backup done").setCategory("status").build()).actions);
    }

    @Test
    public void telegramMarkAsReadSendsAReadBroadcastPerUnreadDialog() throws Throwable {
        // Three dialogs; dialog 33 has no unread messages, and all three have settings flags of 0.
        appDatabase("/data/data/org.telegram.messenger/files/cache4.db",
                "CREATE TABLE dialogs(did, last_mid, unread_count)", "CREATE TABLE dialog_settings(did, flags)",
                "INSERT INTO dialogs VALUES (11, 101, 2), (22, 202, 1), (33, 303, 0)",
                "INSERT INTO dialog_settings VALUES (11, 0), (22, 0), (33, 0)").close();
        settings.setTelegramMarkAsReadEnabled(true);
        load("org.telegram.messenger");
        // With this database present, the added action is titled for all chats rather than one.
        Notification.Action markAllAsRead = post(1, builder("Alice").setCategory("msg").build()).actions[0];
        assertEquals("Mark all as read", markAllAsRead.title.toString());

        List<Intent> ownCalls = new ArrayList<>();
        // This receiver records every call that reaches its own onReceive, which shows when the
        // hook lets the original method run.
        AppStartReceiver receiver = new AppStartReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ownCalls.add(intent);
            }
        };
        Method onReceive = AppStartReceiver.class.getMethod("onReceive", Context.class, Intent.class);
        // Expects one read broadcast for each dialog whose unread_count is above zero, carrying
        // its did and last_mid: 11 up to 101 and 22 up to 202, with 33 skipped. The module's
        // intent must not reach the receiver's own method.
        XposedBridge.callHooked(onReceive, receiver, context, shadowOf(markAllAsRead.actionIntent).getSavedIntent());
        assertEquals("[11 up to 101, 22 up to 202]", readBroadcasts().toString());
        assertTrue(ownCalls.isEmpty());

        // An intent without the module's extra must pass through to the app's receiver unchanged.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        XposedBridge.callHooked(onReceive, receiver, context, boot);
        assertEquals(boot, ownCalls.get(0));

        shadowOf((Application) context).clearBroadcastIntents();
        // Moving first install 20 days back ends the trial. The same action then sends no
        // broadcast and shows a toast instead.
        settings.setFIDT(new Date(System.currentTimeMillis() - 20 * 24 * 3600_000L));
        XposedBridge.callHooked(onReceive, receiver, context, shadowOf(markAllAsRead.actionIntent).getSavedIntent());
        assertTrue(shadowOf((Application) context).getBroadcastIntents().isEmpty());
        assertEquals("XNotifications trial expired, Telegram Mark as Read is disabled", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Collects the read broadcasts in send order as strings of dialog id and max message id;
     * missing extras read as 0.
     */
    private List<String> readBroadcasts() {
        List<String> read = new ArrayList<>();
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents())
            if ("org.telegram.messenger.ACTION_MESSAGE_HEARD".equals(sent.getAction()))
                read.add(sent.getLongExtra("dialog_id", 0) + " up to " + sent.getIntExtra("max_id", 0));
        return read;
    }

    @Test
    public void hangoutsMarkAsReadMarksItsConversationReadAndCancelsTheNotification() throws Throwable {
        // Two conversations with latest timestamps 500 and 600, every watermark at 100, and chat
        // notifications flagged.
        SQLiteDatabase babel = appDatabase("/data/data/com.google.android.talk/databases/babel1.db",
                "CREATE TABLE conversations(conversation_id, latest_message_timestamp, self_watermark, chat_watermark, hangout_watermark, has_chat_notifications)",
                "INSERT INTO conversations VALUES ('c42', 500, 100, 100, 100, 1), ('c7', 600, 100, 100, 100, 1)");
        load("com.google.android.talk");
        Intent chat = new Intent().putExtra("reset_chat_notifications", true).putExtra("conversation_id", "c42");
        // The content intent carries the conversation id and the reset flag, which the added
        // action is expected to act on.
        Notification.Action[] actions = post(2, builder("Alice").setContentIntent(PendingIntent.getActivity(context, 1, chat, 0)).build()).actions;
        // A newer notification of another conversation leaves the older one's action as it was.
        Intent otherChat = new Intent().putExtra("reset_chat_notifications", true).putExtra("conversation_id", "c7");
        post(3, builder("Bob").setContentIntent(PendingIntent.getActivity(context, 2, otherChat, 0)).build());

        HangoutsService service = Robolectric.buildService(HangoutsService.class).create().get();
        Method onHandleIntent = NotificationService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // The added action is the last one. Sending its intent to the hooked onHandleIntent
        // updates only c42: all three watermarks become its latest_message_timestamp of 500, and
        // has_chat_notifications becomes 0. c7 keeps 100 and 1.
        XposedBridge.callHooked(onHandleIntent, service, shadowOf(actions[actions.length - 1].actionIntent).getSavedIntent());
        assertEquals("c42 500 500 500 0, c7 100 100 100 1", DatabaseUtils.stringForQuery(babel, "SELECT group_concat(conversation_id"
                + " || ' ' || self_watermark || ' ' || chat_watermark || ' ' || hangout_watermark || ' ' || has_chat_notifications, ', ')"
                + " FROM (SELECT * FROM conversations ORDER BY conversation_id)", null));
        // The c42 notification is cancelled while c7's stays, and the module's intent never
        // reaches the service's own method.
        assertNull(shadowOf(nm).getNotification(2));
        assertNotNull(shadowOf(nm).getNotification(3));
        assertNull(service.handled);
        babel.close();

        // Any other intent must go through to the service's own method.
        Intent own = new Intent("own");
        XposedBridge.callHooked(onHandleIntent, service, own);
        assertEquals(own, service.handled);
    }

    @Test
    public void mailChatAndSmsNotificationsGetMarkAsRead() throws Throwable {
        load("com.google.android.gm");
        // The content intent holds the conversation in bracketed form and the account as JSON. The
        // action's intent must carry the bare id and the account name.
        Intent mail = new Intent().putExtra("conversationUri", "[Conversation id=123]").putExtra("mail_account", "{\"name\":\"a@b\"}");
        Notification.Action[] actions = post(1, builder("Boss").setContentIntent(PendingIntent.getActivity(context, 0, mail, 0)).build()).actions;
        assertEquals("Mark as read", actions[0].title.toString());
        Intent markAsRead = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals("com.Dorvadex.Xposed.XNotifications.Service.GmailMarkAsReadReceiver", markAsRead.getComponent().getClassName());
        assertEquals("123", markAsRead.getStringExtra("conversationId"));
        assertEquals("a@b", markAsRead.getStringExtra("accountName"));

        // Hooks are cleared between packages so that each check sees only the hooks of the package
        // just loaded.
        XposedBridge.unhookAll();
        load("com.google.android.talk");
        Intent chat = new Intent().putExtra("reset_chat_notifications", true).putExtra("conversation_id", "c42");
        actions = post(2, builder("Alice").setContentIntent(PendingIntent.getActivity(context, 1, chat, 0)).build()).actions;
        // For this package the added action comes last, and its intent names the conversation
        // under its own extra key.
        assertEquals("Mark as read", actions[actions.length - 1].title.toString());
        assertEquals("c42", shadowOf(actions[actions.length - 1].actionIntent).getSavedIntent()
                .getStringExtra("FakeNotificationServiceConversationId"));

        // Messenger's own mark-as-read intent, which it hands to car displays, becomes the action.
        XposedBridge.unhookAll();
        load("com.google.android.apps.messaging");
        PendingIntent read = PendingIntent.getBroadcast(context, 2, new Intent("READ"), 0);
        // The read PendingIntent sits in the car extender's unread conversation. The hook must
        // reuse that same object as the first action.
        Notification sms = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_email)
                .extend(new NotificationCompat.CarExtender().setUnreadConversation(
                        new NotificationCompat.CarExtender.UnreadConversation.Builder("Bob").setReadPendingIntent(read).build()))
                .build();
        actions = post(3, sms).actions;
        assertEquals("Mark as read", actions[0].title.toString());
        assertEquals(read, actions[0].actionIntent);
    }

    @Test
    public void whatsAppUngroupedCancelsPassOtherIdsAndClearAllForTheGroup() throws Throwable {
        settings.setUnGroupWhatsappNotificationsEnabled(true);
        load("com.whatsapp");
        // Calls the hooked Application.onCreate as the app would at start, before any notification
        // is posted.
        XposedBridge.callHooked(Application.class.getMethod("onCreate"), new HostApp(context.getApplicationContext()));

        nm.notify(7, builder("Backup").build());
        nm.notify("111@s.whatsapp.net", 8, builder("Alice").build());
        nm.notify("222@s.whatsapp.net", 9, builder("Bob").build());
        // Cancelling untagged id 7 removes only that notification; the tagged ones stay.
        XposedBridge.callHooked(NotificationManager.class.getMethod("cancel", int.class), nm, 7);
        assertNull(shadowOf(nm).getNotification(7));
        assertNotNull(shadowOf(nm).getNotification("111@s.whatsapp.net", 8));

        // Id 1 is WhatsApp's grouped notification, split into one per contact: cancelling it
        // cancels them all.
        XposedBridge.callHooked(NotificationManager.class.getMethod("cancel", int.class), nm, 1);
        assertEquals(0, shadowOf(nm).size());

        // With un-grouping off, WhatsApp's own cancels pass unchanged.
        settings.setUnGroupWhatsappNotificationsEnabled(false);
        nm.notify("111@s.whatsapp.net", 1, builder("Alice").build());
        nm.notify(7, builder("Backup").build());
        // With the flag off, this tagged cancel of id 1 removes only that notification, and the
        // untagged 7 remains.
        XposedBridge.callHooked(NotificationManager.class.getMethod("cancel", String.class, int.class), nm, "111@s.whatsapp.net", 1);
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(7));
    }
}
