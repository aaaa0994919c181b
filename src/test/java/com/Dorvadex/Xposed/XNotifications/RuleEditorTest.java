/*
 * Robolectric screen tests for NotificationRuleActivity. One test adds a rule from the home
 * screen's action button and edits it field by field, including results from the app and ringtone
 * pickers. It then checks that leaving with back stores the rule and that cancelling from the menu
 * stores nothing. The other opens an existing rule in a pager over all rules, edits it, removes a
 * rule, and checks the stored list and the home list. The editor saves as its page pauses, so
 * helpers drive the lifecycle before stored rules are read; several are static because
 * NotificationsLogTest reuses them.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Dorvadex.Xposed.XNotifications.adapters.NotificationPagerAdapter;
import com.Dorvadex.Xposed.XNotifications.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Issue 7, jobs 2 and 3: adding a rule, editing and removing one, in the rule editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class RuleEditorTest {
    /**
     * Registered with ShadowMediaPlayer before the picker's result is delivered, so the editor can
     * load this tone.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    static ActivityController<NotificationRuleActivity> openEditor(Intent intent) {
        // Checks the intent targets the editor before building from it; setup runs create, start
        // and resume.
        assertStarted(NotificationRuleActivity.class, intent);
        var editor = Robolectric.buildActivity(NotificationRuleActivity.class, intent).setup();
        // Lets work the editor posted during setup reach its views before they are read.
        idle();
        return editor;
    }

    /** The action button when there is no notification log: a new untitled rule opens directly. */
    static ActivityController<NotificationRuleActivity> newRule(MainActivity home) {
        // With no notification log the tap starts the editor at once, flagged as a new rule.
        home.findViewById(R.id.fab_expand_menu_button).performClick();
        Intent open = nextStarted(home);
        assertTrue(open.getBooleanExtra("IsNewNotificationRule", false));
        return openEditor(open);
    }

    /** The back key: the editor finishes and its page saves as it pauses. */
    static void leave(ActivityController<NotificationRuleActivity> editor) {
        // Back only finishes the editor; the controller then drives pause, where the page saves,
        // plus stop and destroy.
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
    }

    /** Taps a row of the form and picks an entry of the dialog it opens. */
    static void choose(View page, int row, int entry) {
        page.findViewById(row).performClick();
        // The entry is looked up by its string resource, so the label matches the dialog's text in
        // the current locale.
        pick(page.getContext().getString(entry));
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    static View currentPage(NotificationRuleActivity editor) {
        ViewPager pager = editor.findViewById(R.id.pager);
        // The pager's own adapter is asked for the fragment at the current item, since the pager's
        // children need not be in page order.
        return ((NotificationPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    /** The app picker as the editor starts it: one app ticked, then back; the editor gets the result. */
    static void pickApp(Activity editor, String packageName) {
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        // Request code 2 and an empty package list show the picker was started by a rule that had
        // no packages yet.
        assertEquals(2, picker.requestCode);
        assertEquals(0, picker.intent.getStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST").size());
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, picker.intent).setup().get();
        for (int i = 0; i < list(apps).getAdapter().getItemCount(); i++) {
            // Clicks every row whose second line equals the package name, ticking that app.
            if (text(row(apps, i), android.R.id.text2).equals(packageName)) {
                row(apps, i).performClick();
            }
        }
        apps.onBackPressed();
        // Back ends the picker; its code and intent are handed to the editor by hand, as
        // Robolectric does not pass results between activities.
        shadowOf(editor).receiveResult(picker.intent, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
    }

    @Test
    public void newRuleIsEditedAndStoredOnLeavingButNotWhenCancelled() {
        // Installed so the app picker has a row for it.
        installApp("com.example.chat", "Chat");
        var home = launchHome();
        var controller = newRule(home.get());
        // The editor now covers the home screen, so the home screen is paused as on a device.
        home.pause();
        NotificationRuleActivity editor = controller.get();
        View page = editor.findViewById(R.id.container); // a new rule's page, outside the pager
        assertEquals("Untitled", text(page, R.id.name_view));
        type(page, R.id.name_view, "Quiet chat");
        type(page, R.id.title_view, "boss");
        type(page, R.id.ticker_view, "new message");
        type(page, R.id.content_view, "lunch");

        page.findViewById(R.id.packages_layout).performClick();
        pickApp(editor, "com.example.chat");
        // One package row after the picker's result.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.packages_list_layout)).getChildCount());

        choose(page, R.id.visibility_layout, R.string.show_once_between_boots);
        choose(page, R.id.persistency_layout, R.string.pin_en);
        choose(page, R.id.alert_layout, R.string.sound_only);
        // Opens the system ringtone picker, expected with request code 1.
        page.findViewById(R.id.alert_ringtone_layout).performClick();
        IntentForResult tonePicker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, tonePicker.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, tonePicker.intent.getAction());
        // Duration 1000 ms, start delay 0, so the shadow media player accepts TONE as a playable
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(editor).receiveResult(tonePicker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
        // The ringtone row no longer shows the default label once a tone is picked.
        assertNotEquals("Default ringtone", text(page, R.id.alert_ringtone_view));

        // The colour row stays disabled until the LED mode is set to custom.
        assertFalse(page.findViewById(R.id.led_color_layout).isEnabled());
        choose(page, R.id.led_options_layout, R.string.custom_);
        choose(page, R.id.led_color_layout, R.string.red_en);
        choose(page, R.id.led_pattern_layout, R.string.long_en);
        assertEquals("Red", text(page, R.id.led_color_view));

        leave(controller);
        // Only the edited rule is stored.
        assertEquals(1, storedNames().size());
        NotificationRule rule = AppSettings.getSettings(editor).getNotificationRules().get(0);
        // "" + list turns the package list into its toString form, so "[com.example.chat]" covers
        // both content and count.
        assertEquals(Arrays.asList("Quiet chat", "[com.example.chat]", "boss", "new message", "lunch"), Arrays.asList(
                rule.getName(), "" + rule.getPackageFilter().getPackages(), rule.getTitleFilter().getData(),
                rule.getTickerFilter().getData(), rule.getContentFilter().getData()));
        assertEquals(Arrays.asList(VisibilityMode.ShowOnceBetweenBoots, ClearableMode.Pin, AlertMode.SoundOnly, TONE,
                ChangeMode.Custom, Color.RED, VibrationPattern.Long), Arrays.asList(
                rule.getVisibilityAction().getVisibility(), rule.getPersistencyAction().getPersistency(),
                rule.getAlertAction().getAction(), rule.getAlertAction().getSoundUri(), rule.getBlinkAction().getLedMode(),
                rule.getBlinkAction().getLedColor(), rule.getBlinkAction().getLedPattern()));
        // Resuming reloads the rules from settings, so the home list shows the saved name.
        resume(home);
        assertEquals(Arrays.asList("Quiet chat"), rowTitles(home.get()));

        // Another new rule, cancelled from its menu: nothing more is stored.
        var draft = newRule(home.get());
        home.pause();
        type(draft.get().findViewById(R.id.container), R.id.name_view, "Draft");
        // Cancel finishes the editor, and the lifecycle is still driven so the draft would have
        // its pause step to save in.
        shadowOf(draft.get()).clickMenuItem(R.id.action_cancel);
        assertTrue(draft.get().isFinishing());
        draft.pause().stop().destroy();
        // Still only the first rule: the cancelled draft was not stored.
        assertEquals(Arrays.asList("Quiet chat"), storedNames());
    }

    @Test
    public void existingRuleIsEditedInThePagerAndRemoved() {
        // Stored before launch, so the home list shows these three rules in this order.
        storeRules(rule("Alpha", "a"), rule("Beta", "b"), rule("Gamma", "c"));
        var home = launchHome();

        // A tap on a row opens the pager over all rules, at that rule.
        row(home.get(), 1).findViewById(R.id.container).performClick();
        var editor = openEditor(nextStarted(home.get()));
        home.pause();
        ViewPager pager = editor.get().findViewById(R.id.pager);
        // The pager pages over all three stored rules, not just the tapped one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Beta", text(currentPage(editor.get()), R.id.name_view));
        type(currentPage(editor.get()), R.id.name_view, "Beta edited");
        leave(editor);
        resume(home);
        // Only Beta's name changed; the others keep their places.
        assertEquals(Arrays.asList("Alpha", "Beta edited", "Gamma"), rowTitles(home.get()));

        // The page on screen carries Remove; after confirming, the next rule's page takes its
        // place with its own texts, and the stored rules and the home list follow.
        row(home.get(), 1).findViewById(R.id.container).performClick();
        editor = openEditor(nextStarted(home.get()));
        home.pause();
        pager = editor.get().findViewById(R.id.pager);
        Toolbar toolbar = currentPage(editor.get()).findViewById(R.id.app_bar);
        // The toolbar belongs to the current page, and Remove must be shown there.
        assertTrue(toolbar.getMenu().findItem(R.id.action_remove).isVisible());
        shadowOf(editor.get()).clickMenuItem(R.id.action_remove);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With rules left in the pager, the editor stays open after the removal.
        assertFalse(editor.get().isFinishing());
        assertEquals(2, pager.getAdapter().getCount());
        // Gamma moves into the removed rule's position and shows its own name, not Beta's leftover
        // text.
        assertEquals("Gamma", text(currentPage(editor.get()), R.id.name_view));
        leave(editor);
        // The removal is already stored when the editor is left.
        assertEquals(Arrays.asList("Alpha", "Gamma"), storedNames());
        resume(home);
        assertEquals(Arrays.asList("Alpha", "Gamma"), rowTitles(home.get()));
    }
}
