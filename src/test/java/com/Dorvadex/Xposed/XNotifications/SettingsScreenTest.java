/*
 * Exercises the settings screen through its views under Robolectric and checks each change against
 * AppSettings read from the same application. Switches, scope dialogs, app-list pickers, slider
 * dialogs, time pickers, the context-menu choice, the capabilities dialog and the debug report row
 * are driven by clicks and the shared Screens helpers. After each step the test compares the
 * stored value, the text the screen shows and the broadcasts sent. Broadcasts are cleared before
 * each checked step, so sent only sees what that step produced.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.chooseItem;
import static com.Dorvadex.Xposed.XNotifications.Screens.dialog;
import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static com.Dorvadex.Xposed.XNotifications.Screens.pressOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HideOrMute;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Actions the tests look for: CHANGED after a general setting changes, ICONS_CHANGED after the
     * notification icons group changes.
     */
    private static final String CHANGED = "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED";
    private static final String ICONS_CHANGED = "com.Dorvadex.Xposed.XNotifications_NOTIFICATIONS_ICONS_SETTING_CHANGED";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings the screen writes are read back through this object after each step.
     */
    private final AppSettings settings = AppSettings.getSettings(app);
    private SettingsActivity activity;

    private boolean sent(String action) {
        // True if any broadcast recorded since the last clear has the action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private void toggle(int switchId, Function<AppSettings, Boolean> getter, boolean broadcast) {
        // The switch's resource name labels each failing assertion.
        String name = app.getResources().getResourceEntryName(switchId);
        SwitchCompat view = activity.findViewById(switchId);
        boolean before = getter.apply(settings);
        // The switch must first show the stored value; the click must then flip it.
        assertEquals(name, before, view.isChecked());
        // Cleared so only the click's own broadcasts are counted.
        shadowOf(app).clearBroadcastIntents();
        view.performClick();
        assertEquals(name, !before, getter.apply(settings));
        assertEquals(name, broadcast, sent(CHANGED));
    }

    @Test
    public void aSwitchStoresItsSettingAndSystemUiHearsOfItsOwn() throws Exception {
        activity = Screens.settingsFromHome();
        // The app switch must send CHANGED and the quiet hours switch must not.
        toggle(R.id.appEnabled, AppSettings::isAppEnabled, true);
        toggle(R.id.isQuietHoursEnabled, AppSettings::isQuietHoursEnabled, false);
    }

    /** The group's scope dialog (item chosen) enables the list; its row asks the app picker, whose answer is stored. */
    private void pickApps(int scopeRow, int item, Function<AppSettings, AppScope> scope, AppScope expected,
                          int listRow, int request, Function<AppSettings, ArrayList<String>> list) {
        String name = app.getResources().getResourceEntryName(listRow);
        // Only the icon group's scope and list send ICONS_CHANGED; the other groups must send
        // none.
        boolean icons = scopeRow == R.id.notificationsIconsScopeLayout; // they also tell SystemUI
        shadowOf(app).clearBroadcastIntents();
        activity.findViewById(scopeRow).performClick();
        idle();
        // item is the position in the scope dialog's list.
        chooseItem(item);
        assertEquals(name, expected, scope.apply(settings));
        assertEquals(name, icons, sent(ICONS_CHANGED));

        // After the scope choice the list row must be enabled.
        assertTrue(name, activity.findViewById(listRow).isEnabled());
        activity.findViewById(listRow).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppsActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(name, request, picker.requestCode);
        // The picker is given the currently stored package list.
        assertEquals(list.apply(settings), picker.intent.getStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST"));
        ApplicationInfo chat = new ApplicationInfo();
        chat.packageName = "com.example.chat";
        shadowOf(app).clearBroadcastIntents();
        // The reply holds one ApplicationInfo, whose package name becomes the whole stored list.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("EXTRA_APPS_INFO_LIST", new ArrayList<>(Arrays.asList(chat))));
        idle();
        assertEquals(name, Arrays.asList("com.example.chat"), list.apply(settings));
        assertEquals(name, icons, sent(ICONS_CHANGED));
    }

    @Test
    public void scopesAndAppListsOfTheHeadsUpIconsAndQuietHoursGroups() throws Exception {
        activity = Screens.settings();
        activity.findViewById(R.id.isQuietHoursEnabledLayout).performClick();
        // Heads-up: item 2 stores IncludeWhiteList and its picker uses request 2.
        pickApps(R.id.headsUpScopeLayout, 2, AppSettings::getHeadsUpScope, AppScope.IncludeWhiteList,
                R.id.headsUpWhiteListLayout, 2, AppSettings::getHeadsUpWhiteList);
        // Icons: item 3 stores ExcludeBlackList under request 3; quiet hours below reach
        // IncludeWhiteList with item 1, not 2, and use request 8.
        pickApps(R.id.notificationsIconsScopeLayout, 3, AppSettings::getNotificationsIconsScope, AppScope.ExcludeBlackList,
                R.id.notificationsIconsScopeBlackListLayout, 3, AppSettings::getNotificationsIconsBlackList);
        // Quiet hours offer three scopes: exclude-all is left out.
        pickApps(R.id.quietHoursScopeLayout, 1, AppSettings::getQuietHoursScope, AppScope.IncludeWhiteList,
                R.id.quietHoursWhiteListLayout, 8, AppSettings::getQuietHoursWhiteList);
    }

    private String text(int id) {
        // Text of the TextView with the given id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void slidersQuietHoursModeAndTimes() throws Exception {
        activity = Screens.settings();
        // Opens a dialog holding a seekBar; pressOk commits the value set on it.
        activity.findViewById(R.id.headsUpTimeoutLayout).performClick();
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(7);
        pressOk();
        assertEquals(7, settings.getHeadsUpTimeout());
        // The row shows the stored seconds followed by the seconds string.
        assertEquals("7 " + activity.getString(R.string.seconds_en), text(R.id.headsUpTimeoutView));

        activity.findViewById(R.id.headsUpAlphaLayout).performClick();
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(37);
        pressOk();
        // The opacity moves in steps of 5: what the dialog shows is stored.
        assertEquals(35, settings.getHeadsUpAlpha());
        assertEquals("35", text(R.id.headsUpAlphaView));

        activity.findViewById(R.id.isQuietHoursEnabledLayout).performClick();
        // The options dialog is chosen by HideOrMute ordinal, so its list order follows the
        // enum's.
        activity.findViewById(R.id.quietHoursOptionsLayout).performClick();
        idle();
        chooseItem(HideOrMute.Hide.ordinal());
        assertEquals(HideOrMute.Hide, settings.getQuietHoursMode());
        assertEquals(activity.getString(R.string.hide_en), text(R.id.quietHoursOptionsView));

        pickTime(R.id.quietHoursStartTimeLayout, 22, 15);
        // Offsets are milliseconds after midnight: 22:15 gives 22 × 3,600,000 + 15 × 60,000 =
        // 80,100,000.
        assertEquals(22 * 3600000L + 15 * 60000L, settings.getQuietHoursStartTimeOffsetFromMidnight());
        // This test sets no clock format, so both the 24-hour and 12-hour forms are accepted.
        assertTrue(text(R.id.quietHoursStartTimeView).matches("22:15|10:15 PM"));
        pickTime(R.id.quietHoursEndTimeLayout, 6, 30);
        // 6:30 gives 21,600,000 + 1,800,000 = 23,400,000.
        assertEquals(6 * 3600000L + 30 * 60000L, settings.getQuietHoursEndTimeOffsetFromMidnight());
    }

    /** Taps the row, sets the radial picker's hands and presses its Done button. */
    private void pickTime(int rowId, int hour, int minute) {
        activity.findViewById(rowId).performClick();
        idle();
        // Start and end rows alike are looked up under START_TIME_PICKER_TAG.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("START_TIME_PICKER_TAG");
        ((RadialPickerLayout) picker.getDialog().findViewById(R.id.time_picker)).setTime(hour, minute);
        picker.getDialog().findViewById(R.id.done_button).performClick();
        idle();
    }

    @Test
    public void contextMenuChoiceStoresTheVisibleActionsAndCapabilitiesAreShown() throws Exception {
        activity = Screens.settings();
        activity.findViewById(R.id.notificationContextMenuLayout).performClick();
        idle();
        // Position 3 of the context-menu list is the snooze action.
        assertEquals(ActionsProvider.snoozeLabel, dialog().getListView().getAdapter().getItem(3));
        // Each choice toggles a checked item; after OK the six stored values are false at 3 and 5
        // and true elsewhere.
        chooseItem(3);
        chooseItem(5);
        pressOk();
        assertArrayEquals(new boolean[]{true, true, true, false, true, false}, new ActionsProvider(settings).getValues());

        activity.findViewById(R.id.capabilitiesLayout).performClick();
        idle();
        // The capabilities dialog lists each feature with Yes or No in its message text.
        String shown = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("Adjust HeadsUp timeout: Yes") && shown.contains("Hide notifications icons: Yes"));
    }

    /** The report row zips the report files (DebugReportTest) and hands the zip to an e-mail app. */
    @Test
    public void debugReportIsMailedAsAZip() throws Exception {
        activity = Screens.settings();
        activity.findViewById(R.id.sendDebugReportLayout).performClick();
        // Waits until an activity start has been recorded before taking it.
        Screens.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.support_en)));
        // The zip's path comes from the stream Uri; it must end in .zip and be non-empty.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName().endsWith(".zip") && zip.length() > 0);
    }
}
