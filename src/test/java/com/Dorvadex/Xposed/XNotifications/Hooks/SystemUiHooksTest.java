/*
 * Runs the module's SystemUI hooks under Robolectric. Each test loads the hook entry point for the
 * SystemUI package, then constructs and starts PhoneStatusBar through XposedBridge.callHooked so
 * the registered hooks fire. Tests then feed notifications to the listener the hooks captured and
 * check rows, icons, heads-up state and popup menus. The helpers follow the order a user would act
 * in: post hands a notification to the listener and looks its row up by key, longPress opens the
 * menu, pick taps an entry of it, and settingsChanged broadcasts an action so the hooks pick up
 * what the test wrote to the shared AppSettings. Hooks are removed before and after each test so
 * none carry over.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static com.Dorvadex.Xposed.XNotifications.Screens.installApp;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.Screens;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;
import com.android.systemui.statusbar.BaseStatusBar;
import com.android.systemui.statusbar.ExpandableNotificationRow;
import com.android.systemui.statusbar.phone.PhoneStatusBar;
import com.android.systemui.statusbar.policy.HeadsUpNotificationView;
import com.android.systemui.statusbar.stack.NotificationStackScrollLayout;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The module in SystemUI (its stand-in is stubs/src/com/android/systemui), with the trial running. */
@RunWith(RobolectricTestRunner.class)
public class SystemUiHooksTest {
    /**
     * Three distinct packages, so scope lists and rules can include one app and exclude another
     * within a single test.
     */
    static final String CHAT = "com.example.chat", MAIL = "com.example.mail", GAME = "com.example.game";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Tests write options and rules through this object before posting; values that a running hook
     * has already read are announced again with settingsChanged.
     */
    private final AppSettings settings = AppSettings.getSettings(context);
    private PhoneStatusBar bar;
    /**
     * Last notification id handed out. post(pkg, title) pre-increments it, so the first
     * notification gets id 1 and each later one a new id, and so a new key.
     */
    private int lastId;

    /** SystemUI builds and starts its status bar and lays out its icon area, as the module is loaded in it. */
    @Before
    public void startSystemUi() throws Throwable {
        // Clears hooks first, so a second call, as in
        // anUncaughtErrorInSystemUiStillReachesThePreviousHandler, starts from no hooks instead of
        // adding to those already registered.
        XposedBridge.unhookAll();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.android.systemui";
        param.classLoader = getClass().getClassLoader();
        // Registers the module's hooks for SystemUI classes; the tests reach SystemUI through
        // XposedBridge.callHooked so these hooks run around each call.
        new Hook().handleLoadPackage(param);
        // A constructor has no receiver, hence the null; calling it through callHooked lets
        // constructor hooks see the new status bar.
        bar = (PhoneStatusBar) XposedBridge.callHooked(PhoneStatusBar.class.getConstructor(Context.class), null, context);
        XposedBridge.callHooked(PhoneStatusBar.class.getMethod("start"), bar);
        // Adds one placeholder view to the icon area through the hooked addView, so any hook on it
        // runs once before a test starts.
        XposedBridge.callHooked(ViewGroup.class.getMethod("addView", View.class), bar.mNotificationIcons, new View(context));
        idle();
    }

    @After
    public void unhook() {
        // Removes every hook so the next test starts from an unhooked SystemUI.
        XposedBridge.unhookAll();
    }

    private Notification notification(String title) {
        // The title is the only text set, so it is what the rules in these tests match against.
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).build();
    }

    private StatusBarNotification sbn(String pkg, int id, String tag, Notification notification) {
        // Uses the package as both package and op package, uid and initial pid 0, the test
        // process's user, no override group key and the current time; the key built from user,
        // package, id and tag is what findRow and getWrappedNotification look up.
        return new StatusBarNotification(pkg, pkg, id, tag, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The notification service tells SystemUI's listener of a notification; its row in the shade, if it gets one. */
    private ExpandableNotificationRow post(StatusBarNotification sbn) throws Throwable {
        // The listener comes from NotificationHooks, which holds SystemUI's listener once the
        // status bar has started, so posting goes through the same hooked path as a real
        // notification.
        NotificationListenerService listener = NotificationHooks.getInstance().getListenerService();
        // Passes an empty ranking map; the notification itself is all these tests vary.
        XposedBridge.callHooked(listener.getClass().getMethod("onNotificationPosted", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class), listener, sbn, new NotificationListenerService.RankingMap(new NotificationListenerService.Ranking[0]));
        idle();
        // Null when the hooks kept the notification out of the shade, as in the hidden-rule test
        // and for the snooze placeholder.
        return bar.findRow(sbn.getKey());
    }

    private ExpandableNotificationRow post(String pkg, String title) throws Throwable {
        return post(sbn(pkg, ++lastId, null, notification(title)));
    }

    private void longPress(View row) throws Throwable {
        // Fetches the long clicker through the hooked getter, so the module's handling is what
        // receives the press, here at x 5, y 5.
        Object listener = XposedBridge.callHooked(BaseStatusBar.class.getDeclaredMethod("getNotificationLongClicker"), bar);
        XposedBridge.callHooked(listener.getClass().getMethod("onLongPress", View.class, int.class, int.class), listener, row, 5, 5);
        idle();
    }

    /** The module's popup on screen: the window added last. */
    private View popup() {
        // Reads the window manager shadow's views, so this works only after some window has been
        // added; get(size - 1) on an empty list would throw.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
        return windows.get(windows.size() - 1);
    }

    /** Taps the entry of the popup on screen that shows the text. */
    private void pick(String text) {
        View view = Screens.find(popup(), TextView.class, text);
        // Climbs to the nearest ancestor with a click listener, since the TextView holding the
        // text is often not the clickable part of an entry.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private void settingsChanged(String action) {
        // Actions are the module's prefix plus a suffix: "SETTING_CHANGED" gives
        // com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED, one of the three receivers checked
        // in the first test.
        context.sendBroadcast(new Intent("com.Dorvadex.Xposed.XNotifications_" + action));
        idle();
    }

    @Test
    public void theStartedStatusBarGivesTheModuleItsContextReceiversAndCapabilities() throws Exception {
        StatusBarHook hook = StatusBarHook.getInstance();
        // After start, the status bar hook holds the hooked PhoneStatusBar and the application
        // context.
        assertSame(bar, hook.getStatusBar());
        assertSame(context, hook.getContext());
        for (String action : asList("SETTING_CHANGED", "NOTIFICATIONS_ICONS_SETTING_CHANGED", "SPECIFIC_APPS_HOOK")) {
            assertTrue(action, shadowOf(context).hasReceiverForIntent(new Intent("com.Dorvadex.Xposed.XNotifications_" + action)));
        }
        // Every probe finds what it looks for on this SystemUI.
        assertEquals(Capabilities.createDefault().toString().replace("false", "true"),
                FileUtils.readTextFile(Capabilities.getCapabilitiesFile()));

        // Turning the app off and broadcasting SETTING_CHANGED disables the hook, which shows that
        // the receiver reloads settings.
        settings.setAppEnabled(false);
        settingsChanged("SETTING_CHANGED");
        assertFalse(hook.isEnabled());
    }

    @Test
    public void aHiddenNotificationNeverReachesTheShade() throws Throwable {
        // A CHAT rule named Secrets with match text "secret"; of the two titles below, only the
        // first contains it.
        NotificationRule hide = Screens.rule("Secrets", "secret", CHAT);
        hide.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        Screens.storeRules(hide);

        assertNull(post(CHAT, "The secret plan"));
        ExpandableNotificationRow lunch = post(CHAT, "Lunch at noon?");
        assertNotNull(lunch);
        // A notification that is shown is also recorded by the hooks under its key.
        assertNotNull(NotificationHooks.getInstance().getWrappedNotification(lunch.getStatusBarNotification().getKey()));
    }

    @Test
    public void longPressOpensTheMenuAndMutesTheApp() throws Throwable {
        // The installed app's label "Chat" becomes the first entry of the menu.
        installApp(CHAT, "Chat", 0xFF43A047);
        // A row whose notification is not set yet gets SystemUI's own long press; later rows still get the menu.
        ExpandableNotificationRow empty = new ExpandableNotificationRow(context);
        // With no notification on the row, the module does not take the press, and SystemUI's long
        // press records the row as mLongPressedRow.
        longPress(empty);
        assertSame(empty, bar.mLongPressedRow);
        ExpandableNotificationRow row = post(CHAT, "Lunch at noon?");
        longPress(row);
        // The menu lists the app label, SystemUI's own action and then the module's actions, in
        // this order.
        assertEquals(asList("Chat", "System long press action", "Mute notifications", "Hide notifications", "Snooze", "Create Rule"), Screens.texts(popup()));
        // Muting for one hour stores a Mute snooze for CHAT, the first of its kind.
        pick("Mute notifications");
        pick("1 Hour");
        Snooze mute = settings.getPackageActionsOfKind(Snooze.SnoozeAction.Mute).get(0);
        assertEquals(CHAT, mute.getPackageName());

        // After the trial, SystemUI's own long press runs.
        settings.setFIDT(new Date(System.currentTimeMillis() - 20 * 86400000L));
        // The FIDT date was moved 20 days back (20 × 86,400,000 ms), past the trial, so the press
        // goes to SystemUI and a toast says why.
        longPress(row);
        assertSame(row, bar.mLongPressedRow);
        assertEquals("XNotifications trial period has expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDebugDumpOfExtrasOnlyTheAppCanReadShowsWhyItFailed() throws Throwable {
        installApp(CHAT, "Chat", 0xFF43A047);
        // With a dbg file in the module directory, the menu gains a Notification Debug entry,
        // which is absent from the list in the long-press test.
        new File(NotificationHelper.getModuleDir(), "dbg").createNewFile();
        Bundle appData = new Bundle();
        appData.putParcelable("place", new Point(1, 2));
        // Writing the bundle to a parcel and reading it back ties it to the class loader passed to
        // readBundle, which is then used to read its Point.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(appData);
        parcel.setDataPosition(0);
        Notification notification = notification("Lunch");
        // Read with a class loader that knows none of its classes, as is the app's (here it has no code).
        notification.extras.putBundle("app", parcel.readBundle(new ClassLoader(null) {}));
        // Posted with id 1 and no tag.
        longPress(post(sbn(CHAT, 1, null, notification)));
        pick("Notification Debug");
        pick("Dump notification extras and intent");
        // The dump's dialog may appear later, so this waits up to 100 rounds of 20 ms (two
        // seconds), idling between rounds, and stops as soon as a dialog exists.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The dump reports its failure in the dialog's message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Dump extras failed"));
    }

    @Test
    public void anUncaughtErrorInSystemUiStillReachesThePreviousHandler() throws Throwable {
        List<Throwable> seen = new ArrayList<>();
        // The handler in place before the test, restored in finally so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is set before startSystemUi runs again, so the hooks find it
        // already installed as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen.add(error));
        try {
            startSystemUi();
            RuntimeException error = new RuntimeException("broken");
            Thread thread = new Thread(() -> { throw error; });
            thread.start();
            // join waits for the thread to end, by which time its uncaught error has passed
            // through the default handler.
            thread.join();
            // Exactly one error, the thrown one, reached the recording handler.
            assertEquals(asList(error), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void snoozeRemovesTheRowUntilItsAlarmAndClearRemovesIt() throws Throwable {
        installApp(CHAT, "Chat", 0xFF43A047);
        Notification ongoing = notification("Upload 50%");
        // An ongoing notification is snoozed here and later cleared from the menu.
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        ExpandableNotificationRow row = post(sbn(CHAT, 1, null, ongoing));
        String key = row.getStatusBarNotification().getKey();
        longPress(row);
        pick("Snooze");
        // Custom... opens a picker and OK accepts it as it stands, which the alarm check below
        // shows to be ten minutes.
        pick("Custom...");
        pick("OK");
        // Snoozing takes the row out of the shade at once.
        assertNull(bar.findRow(key));

        // Ten minutes on, the alarm posts a placeholder, which SystemUI receives as its own.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 600000 ms is ten minutes; the delta of 1000 ms absorbs the time elapsed since
        // scheduling.
        assertEquals(600000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
        // Firing the alarm's pending intent lets the module post its placeholder to the
        // notification manager.
        alarm.operation.send();
        idle();
        // The placeholder is the first active notification.
        StatusBarNotification placeholder = context.getSystemService(NotificationManager.class).getActiveNotifications()[0];
        // Reposts it under SystemUI's own package with the same id and tag; it gets no row of its
        // own, and the snoozed notification returns under its old key.
        row = post(sbn("com.android.systemui", placeholder.getId(), placeholder.getTag(), placeholder.getNotification()));
        assertNull(row);
        row = bar.findRow(key);
        assertEquals("Upload 50%", row.getStatusBarNotification().getNotification().extras.getString(Notification.EXTRA_TITLE));

        longPress(row);
        // Clear removes the restored row even though its notification is ongoing.
        pick("Clear");
        assertNull(bar.findRow(key));
    }

    @Test
    public void rowsAreClearableAndExpandedWhenTheSettingsSaySo() throws Throwable {
        // A bare row that is never posted, so the test can call the row hooks directly.
        ExpandableNotificationRow row = new ExpandableNotificationRow(context);
        settings.setAllNotificationsClearableEnabled(false);
        settings.setExpandAllNotificationsEnabled(false);
        settingsChanged("SETTING_CHANGED");
        // With both options off, the hooked setClearable(false) and isUserExpanded keep SystemUI's
        // values.
        XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("setClearable", boolean.class), row, false);
        assertFalse(row.isClearable());
        assertEquals(false, XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("isUserExpanded"), row));

        settings.setAllNotificationsClearableEnabled(true);
        settings.setExpandAllNotificationsEnabled(true);
        settingsChanged("SETTING_CHANGED");
        Notification ongoing = notification("Download");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // With both options on, the hooked setStatusBarNotification clears the ongoing and
        // no-clear bits on the very Notification passed in; the next assertion reads them from
        // that same object.
        XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("setStatusBarNotification", StatusBarNotification.class),
                row, sbn(CHAT, 1, null, ongoing));
        assertEquals(0, ongoing.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        // setClearable(false) now leaves the row clearable, and both expansion queries answer
        // true.
        XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("setClearable", boolean.class), row, false);
        assertTrue(row.isClearable());
        assertEquals(true, XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("isUserExpanded"), row));
        assertEquals(true, XposedBridge.callHooked(ExpandableNotificationRow.class.getMethod("isSystemExpanded"), row));
    }

    private List<String> iconPackages() {
        List<String> packages = new ArrayList<>();
        // Reads the package of each icon in child order, so the assertions also check that no
        // extra icon remains.
        for (int i = 0; i < bar.mNotificationIcons.getChildCount(); i++) {
            packages.add(((PhoneStatusBar.IconView) bar.mNotificationIcons.getChildAt(i)).mIcon.pkg);
        }
        return packages;
    }

    @Test
    public void statusBarIconsFollowTheirScopeAndTheRules() throws Throwable {
        // Icons exclude a blacklist holding MAIL, and a rule hides GAME's icon, so of the three
        // posts only CHAT shows an icon.
        settings.setNotificationsIconsScope(AppScope.ExcludeBlackList);
        settings.setNotificationsIconsBlackList(new ArrayList<>(asList(MAIL)));
        NotificationRule noIcon = Screens.rule("No icon", "", GAME);
        noIcon.getIconVisibilityAction().setVisible(false);
        Screens.storeRules(noIcon);
        post(CHAT, "Lunch");
        post(MAIL, "Invoice");
        post(GAME, "Your turn");
        assertEquals(asList(CHAT), iconPackages());

        // The settings screen tells SystemUI of a new scope.
        settings.setNotificationsIconsScope(AppScope.IncludeWhiteList);
        // With a whitelist holding MAIL, the broadcast makes the icon area show MAIL alone: CHAT
        // drops out, and GAME is still hidden by its rule.
        settings.setNotificationsIconsWhiteList(new ArrayList<>(asList(MAIL)));
        settingsChanged("NOTIFICATIONS_ICONS_SETTING_CHANGED");
        assertEquals(asList(MAIL), iconPackages());
    }

    @Test
    public void headsUpFollowsItsScopeAndTimeoutAndItsDismissKeepsTheNotification() throws Throwable {
        // MAIL is excluded from heads-up, the timeout is 5 seconds, and dismissing a heads-up does
        // not clear its notification.
        settings.setHeadsUpScope(AppScope.ExcludeBlackList);
        settings.setHeadsUpBlackList(new ArrayList<>(asList(MAIL)));
        settings.setHeadsUpTimeout(5);
        settings.setNotificationClearedOnHeadsUpDismiss(false);
        settingsChanged("SETTING_CHANGED");
        assertFalse(post(MAIL, "Invoice").isHeadsUp());
        ExpandableNotificationRow chat = post(CHAT, "Lunch");
        assertTrue(chat.isHeadsUp());
        assertTrue(bar.mUseHeadsUp);
        // The timeout in seconds reaches SystemUI as a decay in milliseconds: 5 × 1000 = 5000.
        assertEquals(5000, bar.mHeadsUpNotificationDecay);

        // Dismissing the heads-up view ends heads-up for CHAT but leaves its row in the shade.
        XposedBridge.callHooked(HeadsUpNotificationView.class.getMethod("dismiss"), bar.mHeadsUpNotificationView);
        assertFalse(chat.isHeadsUp());
        assertSame(chat, bar.findRow(chat.getStatusBarNotification().getKey()));

        // Swiped away in the shade while it is heads-up (all notifications are clearable).
        ExpandableNotificationRow game = post(GAME, "Your turn");
        // A swipe on the heads-up row in the stack ends heads-up and, with clearing on dismiss
        // off, keeps the row.
        XposedBridge.callHooked(NotificationStackScrollLayout.class.getMethod("onChildDismissed", View.class), bar.mStackScroller, game);
        assertFalse(game.isHeadsUp());
        assertSame(game, bar.findRow(game.getStatusBarNotification().getKey()));
    }
}
