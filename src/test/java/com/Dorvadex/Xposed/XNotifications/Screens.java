package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.*;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.Hooks.Capabilities;
import com.Dorvadex.Xposed.XNotifications.model.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/** What the screen tests (and the start command) share: apps, rules, the launch and the waits. */
public final class Screens {
    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An installed app with a label and a one-colour bitmap icon. */
    public static void installApp(String packageName, String label, int colour) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app().getResources(), icon));
    }

    static void installApp(String packageName, String label) {
        installApp(packageName, label, 0xFF43A047);
    }

    public static NotificationRule rule(String name, String title, String... packages) {
        NotificationRule rule = new NotificationRule();
        rule.setName(name);
        rule.getTitleFilter().setText(title);
        rule.getPackageFilter().setPackages(new ArrayList<>(Arrays.asList(packages)));
        return rule;
    }

    public static void storeRules(NotificationRule... rules) {
        AppSettings.getSettings(app()).setNotificationRules(new ArrayList<>(Arrays.asList(rules)));
    }

    static List<String> storedNames() {
        return AppSettings.getSettings(app()).getNotificationRules().stream().map(NotificationRule::getName).collect(toList());
    }

    /** The launcher on a device with the Xposed installer, once its licence check has answered. */
    public static ActivityController<MainActivity> launchHome() {
        installApp("de.robv.android.xposed.installer", "Xposed Installer", 0xFF424242);
        var home = Robolectric.buildActivity(MainActivity.class).setup();
        awaitLicence();
        return home;
    }

    /**
     * Back on the home screen, which paused when another screen opened: it reloads the rules and
     * checks the licence again.
     */
    static void resume(ActivityController<MainActivity> home) {
        home.resume();
        awaitLicence();
    }

    /** The home screen checks the licence on a thread of its own, which posts the result. */
    public static void awaitLicence() {
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> t.getName().equals("DorvadexLicenseChecker") && t.isAlive()); i++) {
            sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets time pass until work of other threads (icons, removals) has reached the screen. */
    public static void awaitMain(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out");
    }

    /** Records a notification in the history, which runs on a thread of its own, and waits for that thread. */
    public static void saveInHistory(StatusBarNotification sbn) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HistoryManager.saveInBackground(sbn);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(5000);
        }
    }

    /** Moves the first run (marker file and settings) back by some days. */
    static void firstRunDaysAgo(int days) throws Exception {
        long firstRun = System.currentTimeMillis() - days * 86400000L;
        try (FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/Android/data/xn1207.dat")) {
            writer.write(Long.toString(firstRun));
        }
        AppSettings.getSettings(app()).setFIDT(new Date(firstRun));
    }

    static RecyclerView list(Activity activity) {
        idle();
        return activity.findViewById(R.id.recycler_view);
    }

    static View row(Activity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static List<String> rowTitles(Activity activity) {
        return IntStream.range(0, list(activity).getAdapter().getItemCount())
                .mapToObj(i -> text(row(activity, i), android.R.id.text1)).collect(toList());
    }

    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    static void assertStarted(Class<?> activityClass, Intent intent) {
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list dialog on screen by its label. */
    static void pick(String label) {
        ListView items = latestDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("no item " + label);
    }

    /** The texts of the visible text views of a view tree, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first shown view of a class in a tree, with the given text if one is given. */
    public static View find(View view, Class<?> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The capabilities file as the SystemUI hooks write it on a device where every probe succeeds. */
    static void writeFullCapabilities() throws Exception {
        String all = Capabilities.createDefault().toString().replace("false", "true");
        FileUtils.writeToFile(Capabilities.getCapabilitiesPath(), all);
    }

    /** Home screen (it needs the Xposed installer) → menu → the screen behind the item. */
    static Intent fromHomeMenu(int itemId) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installer = new PackageInfo();
        installer.packageName = "de.robv.android.xposed.installer";
        shadowOf(app.getPackageManager()).installPackage(installer);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(home).clickMenuItem(itemId);
        return shadowOf(home).getNextStartedActivity();
    }

    static SettingsActivity settingsFromHome() throws Exception {
        writeFullCapabilities();
        Intent intent = fromHomeMenu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return start(SettingsActivity.class, intent);
    }

    /** Settings started directly (SettingsScreenTest shows the home menu reaches it). */
    static SettingsActivity settings() throws Exception {
        writeFullCapabilities();
        return start(SettingsActivity.class, null);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Taps a row of the screen and starts the activity it asks for. */
    static <T extends Activity> T open(Activity from, int rowId, Class<T> screen) {
        from.findViewById(rowId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an item of the latest list dialog. */
    static void chooseItem(int position) {
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    static void pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
