/*
 * Runs the module's WhatsApp hooks under Robolectric with a WhatsApp Application built in the
 * test. startWhatsApp creates the app's two databases, loads contacts from wa.db into the app's
 * contact map, loads the hook entry point for com.whatsapp and calls the hooked
 * Application.onCreate. Tests then build and post notifications through the hooked builder and
 * manager, deliver action intents to the hooked BootReceiver, and check the notifications, started
 * services and activities that result. The hooks keep static state, so reset clears it, along with
 * the hooks and the database files, before and after every test.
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
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappConversationItem;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappNotificationsHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappQuickReplyHook;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappUnseenTracker;
import com.Dorvadex.Xposed.XNotifications.QuickMessagesDialogActivity;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.whatsapp.App;
import com.whatsapp.BootReceiver;
import com.whatsapp.Contact;
import com.whatsapp.Conversation;
import com.whatsapp.notification.Updater;

import dalvik.system.DexFile;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/** The module's hooks inside WhatsApp (its stand-in is stubs/src/com/whatsapp), with the trial running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSpecificHooksTest.ShadowPendingIntentWithIntent.class, WhatsAppHooksTest.ShadowWhatsAppDex.class})
public class WhatsAppHooksTest {
    /** WhatsApp's dex file, which the module lists to find its classes: the stand-in's. */
    @Implements(DexFile.class)
    public static class ShadowWhatsAppDex {
        /**
         * Does nothing, so no dex file is opened.
         */
        @Implementation
        protected void __constructor__(String fileName) {
        }

        @Implementation
        protected Enumeration<String> entries() {
            // Gives a fixed list of the class names that the module searches through.
            return Collections.enumeration(Arrays.asList("com.whatsapp.App", "com.whatsapp.BootReceiver",
                    "com.whatsapp.Contact", "com.whatsapp.Contacts", "com.whatsapp.Conversation",
                    "com.whatsapp.notification.AndroidWear", "com.whatsapp.notification.Updater", "com.whatsapp.util.br"));
        }
    }

    /** WhatsApp's Application, as the framework creates it. */
    static class WhatsApp extends App {
        /**
         * Sets the test context as the base context, as the framework does before onCreate.
         */
        WhatsApp(Context base) {
            attachBaseContext(base);
        }
    }

    /** WhatsApp's updater: one notification for the chats with unseen messages, opening its home screen. */
    class WhatsAppUpdater extends Updater {
        WhatsAppUpdater() {
            // Constructed with a null jid and the flags true, false, false.
            super(null, true, false, false);
        }

        @Override
        public void run() {
            try {
                ArrayList<String> lines = new ArrayList<>();
                // Asks the hooked static getUnseenChats for the chats to list, so when un-grouping
                // is on, the hooks decide which chat each run sees.
                for (Object jid : (ArrayList<?>) XposedBridge.callHooked(App.class.getMethod("getUnseenChats"), null)) {
                    lines.add(jid + ":" + whatsApp.contacts.get((String) jid).unseen);
                }
                post(new Intent().setClassName("com.whatsapp", "com.whatsapp.HomeActivity"), TextUtils.join(", ", lines));
            } catch (Throwable e) {
                // run cannot throw checked exceptions, so any failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private static final String ALICE = "111@s.whatsapp.net";
    private static final String BOB = "222@s.whatsapp.net";
    // WhatsApp's databases directory, created by startWhatsApp and deleted by reset.
    private static final File DATABASES = new File("/data/data/com.whatsapp/databases");

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getSettings(context);
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);
    private WhatsApp whatsApp;

    /** WhatsApp's databases and contacts: Alice (_id 8) and Bob (_id 9) have unseen messages. */
    @Before
    public void startWhatsApp() throws Throwable {
        // Clears anything an earlier aborted test left behind before building new state.
        reset();
        DATABASES.mkdirs();
        SQLiteDatabase msgStore = SQLiteDatabase.openOrCreateDatabase(new File(DATABASES, "msgstore.db"), null);
        // chat_list is created with no rows.
        msgStore.execSQL("CREATE TABLE chat_list (key_remote_jid TEXT, unseen_message_count INTEGER)");
        msgStore.close();
        SQLiteDatabase wa = SQLiteDatabase.openOrCreateDatabase(new File(DATABASES, "wa.db"), null);
        wa.execSQL("CREATE TABLE wa_contacts (_id INTEGER PRIMARY KEY, jid TEXT, display_name TEXT, unseen_msg_count INTEGER)");
        // The _id values 8 and 9 become the notification ids and contact URIs the tests expect,
        // and the counts 2 and 1 appear in the updater's text.
        wa.execSQL("INSERT INTO wa_contacts VALUES (8, ?, 'Alice', 2), (9, ?, 'Bob', 1)", new Object[] {ALICE, BOB});
        whatsApp = new WhatsApp(context);
        Cursor rows = wa.rawQuery("SELECT * FROM wa_contacts", null);
        // Each Contact is built from the cursor's current row and keyed by column 1, the jid.
        while (rows.moveToNext()) {
            whatsApp.contacts.byJid.put(rows.getString(1), new Contact(rows));
        }
        wa.close();

        // Un-grouping is turned on before the hooks load, so tests run ungrouped unless they turn
        // it off.
        settings.setUnGroupWhatsappNotificationsEnabled(true);
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.whatsapp";
        param.classLoader = getClass().getClassLoader();
        new Hook().handleLoadPackage(param);
        // onCreate is called through Application's method with the WhatsApp instance as receiver,
        // so the hooks on it run.
        XposedBridge.callHooked(Application.class.getMethod("onCreate"), whatsApp);
    }

    /** Hooks, the hooks' static state and WhatsApp's files go. */
    @After
    public void reset() {
        XposedBridge.unhookAll();
        // These hooks and trackers keep static state between tests; each is emptied here.
        WhatsappQuickReplyHook.reset();
        WhatsappUnseenTracker.getInstance().reset();
        // Nulling the static instance field keeps the previous test's notifications hook from
        // being reused.
        ReflectionHelpers.setStaticField(WhatsappNotificationsHook.class, "instance", null);
        App.getUnseenChats().clear();
        // listFiles returns null when the directory does not exist, as on the first reset, so an
        // empty array is used instead.
        for (File file : DATABASES.listFiles() == null ? new File[0] : DATABASES.listFiles()) {
            file.delete();
        }
        // A directory can be deleted only once it is empty, so the files go first, then the
        // directory, then its parent.
        DATABASES.delete();
        DATABASES.getParentFile().delete();
    }

    /** WhatsApp builds and posts a message notification (its id 1) through the hooked builder and manager. */
    private void post(Intent open, String text) throws Throwable {
        // Using text.hashCode() as the request code gives each message its own PendingIntent; an
        // equal code and intent would return the existing one.
        Notification.Builder builder = new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("WhatsApp").setContentText(text).setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(context, text.hashCode(), open, 0));
        // build and notify go through callHooked so the module can change the notification and how
        // it is posted; WhatsApp's own id is 1, with no tag.
        Notification notification = (Notification) XposedBridge.callHooked(Notification.Builder.class.getMethod("build"), builder);
        Method notify = NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class);
        XposedBridge.callHooked(notify, nm, null, 1, notification);
    }

    private Notification message(String jid, int id, String text) throws Throwable {
        // Opens the contact's conversation. The hooks repost the message with the jid as tag and
        // the contact's _id as id, which is where the lookup finds it.
        post(Conversation.intentFor(whatsApp.contacts.get(jid)), text);
        return shadowOf(nm).getNotification(jid, id);
    }

    private void receive(Intent intent) throws Throwable {
        Method onReceive = BootReceiver.class.getMethod("onReceive", Context.class, Intent.class);
        XposedBridge.callHooked(onReceive, new BootReceiver(), whatsApp, intent);
    }

    private Intent tap(Notification.Action action) {
        // Returns the intent inside the action's PendingIntent, as a tap would deliver it.
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private Intent nextStartedService() {
        // Each call consumes one started service, so null means none is left.
        return shadowOf((Application) context).getNextStartedService();
    }

    @Test
    public void markAsReadMarksAndClearsTheChosenContactOnly() throws Throwable {
        Notification alice = message(ALICE, 8, "Hi");
        Notification bob = message(BOB, 9, "Yo");
        // The first action added by the hooks is Mark as read.
        assertEquals("Mark as read", alice.actions[0].title.toString());

        // Delivering the tap starts one MARK_READ service for Alice's contact URI and clears only
        // her notification.
        receive(tap(alice.actions[0]));
        Intent marked = nextStartedService();
        assertEquals("MARK_READ", marked.getAction());
        assertEquals("content://com.whatsapp.provider.contact/contacts/8", marked.getDataString());
        assertNull(nextStartedService());
        assertNull(shadowOf(nm).getNotification(ALICE, 8));
        assertNotNull(shadowOf(nm).getNotification(BOB, 9));

        // 20 × 24 × 3,600,000 ms puts the date 20 days back, past the trial, so the second tap
        // starts nothing, keeps Bob's notification and shows a toast.
        settings.setFIDT(new Date(System.currentTimeMillis() - 20 * 24 * 3600_000L));
        receive(tap(bob.actions[0]));
        assertNull(nextStartedService());
        assertNotNull(shadowOf(nm).getNotification(BOB, 9));
        assertEquals("XNotifications trial expired, Mark as read is disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickReplyOpensTheDialogAndSendsItsReply() throws Throwable {
        // The second action is Quick reply.
        Notification.Action quickReply = message(ALICE, 8, "Are you there?").actions[1];
        assertEquals("Quick reply", quickReply.title.toString());

        // The tap starts the quick-message dialog, passing the message lines as a JSON array and
        // the conversation as a JSON item.
        receive(tap(quickReply));
        Intent dialog = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(QuickMessagesDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("[\"Are you there?\"]", dialog.getStringExtra("LINES_KEY"));
        WhatsappConversationItem item = WhatsappConversationItem.fromJson(new JSONObject(dialog.getStringExtra("WHATSAPP_CONVERSATION_ITEM_KEY")));
        assertEquals(ALICE, item.getJid());
        assertEquals("Alice", item.getDisplayName());

        // A reply result starts one service for Alice's contact, carrying the text as remote
        // input; an empty reply starts none.
        receive(WhatsappMarkAsReadHook.createQuickResponseResultIntent(context, ALICE, "On my way"));
        Intent sent = nextStartedService();
        assertEquals("content://com.whatsapp.provider.contact/contacts/8", sent.getDataString());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent).getCharSequence("android_wear_voice_input").toString());
        receive(WhatsappMarkAsReadHook.createQuickResponseResultIntent(context, ALICE, ""));
        assertNull(nextStartedService());

        // The dismiss intent cancels Alice's notification.
        receive(WhatsappMarkAsReadHook.createDismissIntent(context, ALICE));
        assertNull(shadowOf(nm).getNotification(ALICE, 8));
    }

    @Test
    public void ungroupedWhatsAppPostsOneNotificationPerContact() throws Throwable {
        // Both contacts are in WhatsApp's static list of unseen chats.
        App.getUnseenChats().addAll(Arrays.asList(ALICE, BOB));
        Constructor<Updater> updater = Updater.class.getConstructor(String.class, boolean.class, boolean.class, boolean.class);
        Method run = Updater.class.getMethod("run");
        // With un-grouping on, the hooked constructor drops the jid, leaving null.
        assertNull(((Updater) XposedBridge.callHooked(updater, null, ALICE, true, false, false)).jid);

        // The updater runs once per contact, seeing that contact's chat and unseen count alone.
        XposedBridge.callHooked(run, new WhatsAppUpdater());
        // After one hooked run, each contact has its own notification, tagged with its jid and
        // numbered by its _id, whose text shows only that contact's count.
        Notification alice = shadowOf(nm).getNotification(ALICE, 8);
        Notification bob = shadowOf(nm).getNotification(BOB, 9);
        assertEquals(ALICE + ":2", alice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BOB + ":1", bob.extras.getString(Notification.EXTRA_TEXT));
        // Alice's content intent carries her jid, and her Mark as read intent names her.
        assertEquals(ALICE, shadowOf(alice.contentIntent).getSavedIntent().getStringExtra("jid"));
        assertTrue(tap(alice.actions[0]).getStringExtra("JID_TO_MARK_AS_READ").contains(ALICE));
        // Only the first contact's notification alerts; the counts in memory are put back.
        assertEquals(Notification.PRIORITY_HIGH, alice.priority);
        // Bob's notification is posted at default priority.
        assertEquals(Notification.PRIORITY_DEFAULT, bob.priority);
        // Alice's unseen count in memory is 2 again after the run.
        assertEquals(2, whatsApp.contacts.get(ALICE).unseen);

        // WhatsApp's clearing of its notification (id 1) clears the open conversation's alone,
        // and all of them once no conversation is open.
        Method cancel = NotificationManager.class.getMethod("cancel", int.class);
        // Alice's conversation is created through the hooked onCreate, which marks it as open.
        Conversation screen = Robolectric.buildActivity(Conversation.class,
                Conversation.intentFor(context, whatsApp.contacts.get(ALICE))).get();
        XposedBridge.callHooked(Conversation.class.getDeclaredMethod("onCreate", Bundle.class), screen, (Object) null);
        // Cancelling WhatsApp's id 1 now cancels Alice's notification alone.
        XposedBridge.callHooked(cancel, nm, 1);
        assertNull(shadowOf(nm).getNotification(ALICE, 8));
        assertNotNull(shadowOf(nm).getNotification(BOB, 9));
        // After onPause no conversation is open, so the same cancel clears every notification and
        // the manager holds none.
        XposedBridge.callHooked(Conversation.class.getDeclaredMethod("onPause"), screen);
        XposedBridge.callHooked(cancel, nm, 1);
        assertEquals(0, shadowOf(nm).size());

        // With un-grouping off, WhatsApp's own updater posts one notification for all chats.
        settings.setUnGroupWhatsappNotificationsEnabled(false);
        // With un-grouping off, the constructor keeps the jid, and run posts one combined
        // notification under id 1.
        assertEquals(ALICE, ((Updater) XposedBridge.callHooked(updater, null, ALICE, true, false, false)).jid);
        XposedBridge.callHooked(run, new WhatsAppUpdater());
        assertEquals(ALICE + ":2, " + BOB + ":1", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
