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
import android.support.v4.app.NotificationCompat;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Method;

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
        HostApp(Context base) {
            attachBaseContext(base);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getSettings(context);
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);

    @Before
    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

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
        assertEquals(2, message.actions.length);
        assertEquals("Mark as read", message.actions[0].title.toString());
        Intent markAsRead = shadowOf(message.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(message.actions[0].actionIntent).isBroadcastIntent());
        assertEquals("org.telegram.messenger.AppStartReceiver", markAsRead.getComponent().getClassName());
        assertTrue(markAsRead.getBooleanExtra("TELEGRAM_MARK_AS_READ_HOOK_KEY", false));

        assertNull(post(2, builder("Backup done").setCategory("status").build()).actions);
    }

    @Test
    public void mailChatAndSmsNotificationsGetMarkAsRead() throws Throwable {
        load("com.google.android.gm");
        Intent mail = new Intent().putExtra("conversationUri", "[Conversation id=123]").putExtra("mail_account", "{\"name\":\"a@b\"}");
        Notification.Action[] actions = post(1, builder("Boss").setContentIntent(PendingIntent.getActivity(context, 0, mail, 0)).build()).actions;
        assertEquals("Mark as read", actions[0].title.toString());
        Intent markAsRead = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals("com.Dorvadex.Xposed.XNotifications.Service.GmailMarkAsReadReceiver", markAsRead.getComponent().getClassName());
        assertEquals("123", markAsRead.getStringExtra("conversationId"));
        assertEquals("a@b", markAsRead.getStringExtra("accountName"));

        XposedBridge.unhookAll();
        load("com.google.android.talk");
        Intent chat = new Intent().putExtra("reset_chat_notifications", true).putExtra("conversation_id", "c42");
        actions = post(2, builder("Alice").setContentIntent(PendingIntent.getActivity(context, 1, chat, 0)).build()).actions;
        assertEquals("Mark as read", actions[actions.length - 1].title.toString());
        assertEquals("c42", shadowOf(actions[actions.length - 1].actionIntent).getSavedIntent()
                .getStringExtra("FakeNotificationServiceConversationId"));

        // Messenger's own mark-as-read intent, which it hands to car displays, becomes the action.
        XposedBridge.unhookAll();
        load("com.google.android.apps.messaging");
        PendingIntent read = PendingIntent.getBroadcast(context, 2, new Intent("READ"), 0);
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
        XposedBridge.callHooked(Application.class.getMethod("onCreate"), new HostApp(context.getApplicationContext()));

        nm.notify(7, builder("Backup").build());
        nm.notify("111@s.whatsapp.net", 8, builder("Alice").build());
        nm.notify("222@s.whatsapp.net", 9, builder("Bob").build());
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
        XposedBridge.callHooked(NotificationManager.class.getMethod("cancel", String.class, int.class), nm, "111@s.whatsapp.net", 1);
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(7));
    }
}
