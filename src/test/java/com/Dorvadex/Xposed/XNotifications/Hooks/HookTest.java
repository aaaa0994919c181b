/*
 * Loads the module for a fake chat package before each test and checks its core hooks, and every
 * test starts and ends with all hooks removed. The hooked notify and startForeground apply stored
 * rules, and an app-specific HookCallback can also hide a notification. The hooked Builder.build
 * redacts text and adds an expanded style. Zygote start keeps the module path, and resource init
 * adds a drawable for one package. The snooze, unmute and hide intents of PackageActionReceiver
 * are checked too. Rules go into AppSettings before the hooked method is called. Posted
 * notifications carry a known sound and vibration, so silencing shows as a null sound.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XResources;
import android.net.Uri;
import android.os.IBinder;

import com.Dorvadex.Xposed.XNotifications.NotificationFilter;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GenericAppHook;
import com.Dorvadex.Xposed.XNotifications.Service.PackageActionReceiver;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The module as the Xposed host starts it in an app's process, with the app calling the hooked framework. */
@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /**
     * Not installed, so it serves only as the rules' package filter and as the fallback label.
     */
    static final String PKG = "com.example.chat";
    static final Uri SOUND = Uri.parse("content://sounds/1");

    /**
     * A minimal service, so startForeground can be called on a real Service instance.
     */
    public static class ChatService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getSettings(context);
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);
    /**
     * Set after hooking and used by post to go through the hook chain.
     */
    private Method notify;

    @Before
    public void loadModule() throws Exception {
        XposedBridge.unhookAll();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = PKG;
        param.classLoader = getClass().getClassLoader();
        new Hook().handleLoadPackage(param);
        notify = NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class);
    }

    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

    private static Notification.Builder builder(Context context, String title) {
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText("see you at 5").setTicker(title + ": see you at 5");
    }

    /**
     * The sound and vibration let a silenced result be told from an untouched one by sound
     * becoming null.
     */
    private Notification notification(String title) {
        Notification n = builder(context, title).build();
        n.sound = SOUND;
        n.vibrate = new long[] {0, 300};
        return n;
    }

    /**
     * Returns null when the hooked notify drops the notification, because nothing is then stored
     * for the id.
     */
    private Notification post(int id) throws Throwable {
        XposedBridge.callHooked(notify, nm, null, id, notification("Alice"));
        return shadowOf(nm).getNotification(id);
    }

    /**
     * A rule that matches only PKG and keeps default actions; each test sets the action it checks.
     */
    private static NotificationRule rule() {
        NotificationRule rule = new NotificationRule();
        rule.setName("chat");
        rule.getPackageFilter().setPackage(PKG);
        return rule;
    }

    /**
     * Replaces the whole rule list; calling it with no argument clears it.
     */
    private void store(NotificationRule... rules) {
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(rules)));
    }

    /** The rules themselves are NotificationFilterTest's: here, that the hooks apply them. */
    @Test
    public void hiddenNotificationIsDroppedByTheHookedNotifyAndAForegroundOneIsSilenced() throws Throwable {
        NotificationRule hide = rule();
        hide.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        store(hide);
        assertNull(post(1));

        // A foreground service's notification cannot be dropped: it is silenced instead.
        Service service = Robolectric.setupService(ChatService.class);
        XposedBridge.callHooked(Service.class.getMethod("startForeground", int.class, Notification.class),
                service, 3, notification("Alice"));
        assertNull(shadowOf(service).getLastForegroundNotification().sound);

        // An app-specific hook may hide one too.
        store();
        // Hides every notification for every package. It is removed in finally so the shared
        // static list does not carry it into later tests.
        HookCallback hider = new GenericAppHook() {
            @Override
            public void handleHookResult(NotificationHookParams params) {
                params.setResult(NotificationFilter.Visibility.Hidden);
            }

            @Override
            public boolean isPackageAllowed(String packageName) {
                return true;
            }
        };
        Hook.getAppSpecificHooks().add(hider);
        try {
            assertNull(post(2));
        } finally {
            Hook.getAppSpecificHooks().remove(hider);
        }
    }

    @Test
    public void builtNotificationsAreRedactedByRuleAndMadeExpandable() throws Throwable {
        NotificationRule redact = rule();
        redact.getTitleVisibilityAction().setVisible(false);
        redact.getTickerVisibilityAction().setVisible(false);
        redact.getContentVisibilityAction().setVisible(false);
        store(redact);
        settings.setAllNotificationsExpandableEnabled(true);
        Method build = Notification.Builder.class.getMethod("build");

        // build() itself is hooked, so the rule applies when the app builds the notification,
        // before any post.
        Notification redacted = (Notification) XposedBridge.callHooked(build, builder(context, "Alice"));
        // The title becomes the app's label (here its package name: it is not installed).
        assertEquals(PKG, redacted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", redacted.tickerText.toString());
        assertNull(redacted.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(redacted.extras.getString(Notification.EXTRA_TEMPLATE));

        // The module targets SDK 23, for which build() makes an expanded view itself; an app
        // targeting SDK 24 or later leaves that to the style.
        Context modernApp = new ContextWrapper(context) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                // Copies the real info and raises only targetSdkVersion, so nothing else about the
                // context changes.
                ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
                info.targetSdkVersion = 35;
                return info;
            }
        };
        store();
        // With no rules left, only the expandable setting acts: the text becomes the big text of
        // BigTextStyle.
        Notification expandable = (Notification) XposedBridge.callHooked(build, builder(modernApp, "Alice"));
        assertEquals(Notification.BigTextStyle.class.getName(), expandable.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("see you at 5", expandable.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void zygoteStartKeepsTheModulePathAndWhatsAppGetsTheModuleDrawable() {
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = "/data/app/xnotifications.apk";
        Hook hook = new Hook();
        // initZygote keeps the module path in the static field read back below.
        hook.initZygote(startup);
        assertEquals("/data/app/xnotifications.apk", Hook.MODULE_PATH);

        Resources res = context.getResources();
        XC_InitPackageResources.InitPackageResourcesParam param = new XC_InitPackageResources.InitPackageResourcesParam();
        param.packageName = "com.whatsapp";
        param.res = new XResources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        // For this package, the module's drawable must be added under Hook.resID and must load
        // from the added resources.
        hook.handleInitPackageResources(param);

        XResources.AddedResource added = param.res.getAddedResource(Hook.resID);
        assertEquals(R.drawable.ic_check_all_grey, added.id);
        assertNotNull(added.res.getDrawable(added.id, null));
    }

    @Test
    public void theLongPressMenuSnoozesUnmutesAndAlwaysHidesAPackage() throws Throwable {
        // Robolectric's uptime stands still while the wall clock runs, so the boot time moves
        // forward and a snooze made before it ends; the device booted an hour ago.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // One hour ahead of the current wall time.
        long inAnHour = System.currentTimeMillis() + 3600000L;
        PackageActionReceiver receiver = new PackageActionReceiver();
        // A Hide snooze for PKG that lasts an hour drops the next post.
        receiver.onReceive(context, PackageActionReceiver.createActionIntent(context, new Snooze(PKG, inAnHour, Snooze.SnoozeAction.Hide)));
        assertNull(post(1));

        // The temporary Hide intent lifts that snooze before a Mute snooze is set, so post 2
        // arrives with no sound.
        receiver.onReceive(context, PackageActionReceiver.createTemporaryIntent(context, PKG, Snooze.SnoozeAction.Hide));
        receiver.onReceive(context, PackageActionReceiver.createActionIntent(context, new Snooze(PKG, inAnHour, Snooze.SnoozeAction.Mute)));
        assertNull(post(2).sound);

        // Lifting the mute restores the original sound on post 3.
        receiver.onReceive(context, PackageActionReceiver.createTemporaryIntent(context, PKG, Snooze.SnoozeAction.Mute));
        assertEquals(SOUND, post(3).sound);

        // The permanent hide drops later posts and leaves exactly one stored rule.
        receiver.onReceive(context, PackageActionReceiver.createPermanentIntent(context, PKG, Snooze.SnoozeAction.Hide));
        assertNull(post(4));
        assertEquals(1, settings.getNotificationRules().size());
    }
}
