package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.Hooks.Capabilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Ways into the screens, as a user takes them, shared by the screen tests. */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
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
