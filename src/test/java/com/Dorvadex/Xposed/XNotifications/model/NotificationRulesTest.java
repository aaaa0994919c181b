/*
 * Robolectric tests build NotificationRules as the editor does and check them against
 * notifications. They cover which notifications a rule matches and what apply changes, a JSON
 * round trip, storage through AppSettings and reading back through the hooks' read-only settings,
 * skipping an unreadable stored rule, and which flags an alert action touches.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    /**
     * Expected in the sound field after apply.
     */
    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

    /**
     * The big text goes through BigTextStyle, so a content filter can only match it there.
     */
    private static Notification notification(String title, String ticker, String text, String bigText) {
        Context context = RuntimeEnvironment.getApplication();
        return new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setTicker(ticker).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(bigText))
                .build();
    }

    // Built in the order the rule editor touches the rule: name and filters, then visibility,
    // persistency, alert and LED.
    private static NotificationRule editorRule(String name) {
        NotificationRule rule = new NotificationRule();
        rule.setName(name);
        rule.getPackageFilter().setPackages(new ArrayList<>(Arrays.asList("com.example.mail")));
        rule.getTitleFilter().setText("boss");
        rule.getTickerFilter().setText("new mail");
        rule.getContentFilter().setText("urgent");
        rule.getVisibilityAction().setVisibility(VisibilityMode.ShowOnceBetweenBoots);
        rule.getPersistencyAction().setPersistency(ClearableMode.MakeClearable);
        rule.getAlertAction().setAction(AlertMode.SoundOnly);
        rule.getAlertAction().setSoundUri(SOUND);
        rule.getBlinkAction().setLedMode(ChangeMode.Custom);
        rule.getBlinkAction().setLedColor(Color.RED);
        rule.getBlinkAction().setLedPattern(VibrationPattern.Long);
        return rule;
    }

    private static void assertApplied(NotificationRule rule) {
        // The notification starts pinned and with every default, so each change made by apply can
        // be seen.
        Notification n = notification("Mail from Boss", "New mail", "see below", "URGENT: reply");
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        n.defaults = Notification.DEFAULT_ALL;
        rule.apply(n, 1, null, "com.example.mail");

        // MakeClearable undoes the ongoing and no-clear flags set above.
        assertTrue(NotificationHelper.isClearable(n));
        assertEquals(SOUND, n.sound);
        // SoundOnly drops the sound and vibrate defaults and uses an explicit sound with a zero
        // vibration pattern.
        assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertArrayEquals(new long[] {0L}, n.vibrate);
        // Custom LED mode takes its colour and its on/off times from the Long pattern.
        assertEquals(Color.RED, n.ledARGB);
        assertEquals(VibrationPattern.Long.getDurationMs(), n.ledOnMS);
        assertEquals(VibrationPattern.Long.getPauseMs(), n.ledOffMS);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
    }

    @Test
    public void editorRuleMatchesAppliesAndSurvivesStorage() {
        NotificationRule rule = editorRule("Boss mail");

        // Package compared without case; title, ticker and content (big text) by substring.
        assertTrue(rule.matches(notification("Mail from Boss", "New mail", "see below", "URGENT: reply"), 1, null, "COM.example.mail"));
        // Only the package differs here.
        assertFalse(rule.matches(notification("Mail from Boss", "New mail", "see below", "URGENT"), 1, null, "com.example.chat"));
        assertFalse(rule.matches(notification("Mail from Ann", "New mail", "see below", "URGENT"), 1, null, "com.example.mail"));
        assertFalse(rule.matches(notification("Mail from Boss", "Reminder", "see below", "URGENT"), 1, null, "com.example.mail"));
        // The big text "later" lacks "urgent", so the content filter fails.
        assertFalse(rule.matches(notification("Mail from Boss", "New mail", "see below", "later"), 1, null, "com.example.mail"));
        assertApplied(rule);
        // A rule with no filter would match everything: it is not valid and matches nothing.
        NotificationRule unfiltered = new NotificationRule();
        unfiltered.setName("Silence everything");
        unfiltered.getAlertAction().setAction(AlertMode.Mute);
        assertFalse(unfiltered.isValid());
        assertFalse(unfiltered.matches(notification("Mail from Boss", "New mail", "see below", "URGENT"), 1, null, "com.example.mail"));

        // Writing the copy again gives the same JSON, so no field is lost in the round trip.
        NotificationRule copy = NotificationRule.fromJsonString(rule.toJsonString());
        assertEquals(rule.toJsonString(), copy.toJsonString());

        NotificationRule second = editorRule("Second");
        // Stored on the app's side, then read below through the read-only settings the hooks use.
        AppSettings.getSettings(RuntimeEnvironment.getApplication()).setNotificationRules(new ArrayList<>(Arrays.asList(rule, second)));
        // Read back on the hooks' side, as the filter reads them.
        ArrayList<NotificationRule> loaded = AppSettings.getXposedReadonlySettings().getNotificationRules();
        assertEquals(2, loaded.size());
        assertEquals("Boss mail", loaded.get(0).getName());
        // The uuid survives storage, so a loaded rule keeps its identity.
        assertEquals(rule.getUuid(), loaded.get(0).getUuid());
        assertEquals("Second", loaded.get(1).getName());
        // The loaded rule must make the same changes as the original.
        assertApplied(loaded.get(0));
    }

    // A stored rule that cannot be read back is dropped and the others still load and match.
    @Test
    public void unreadableStoredRuleIsSkipped() {
        NotificationRule broken = editorRule("x");
        // A null name is what makes this stored rule unreadable on load.
        broken.setName(null);
        AppSettings settings = AppSettings.getSettings(RuntimeEnvironment.getApplication());
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(broken, editorRule("Good"))));

        // Two rules were stored, but only "Good" comes back.
        ArrayList<NotificationRule> loaded = settings.getNotificationRules();
        assertEquals(1, loaded.size());
        assertEquals("Good", loaded.get(0).getName());
        // Empty content text and lower-case "urgent" in the big text, so a match again comes only
        // from the big text.
        Notification n = notification("Mail from Boss", "New mail", "", "urgent");
        // Matching on the hooks' side also sees only the readable rule.
        assertEquals(1, NotificationHelper.getMatchingRules(AppSettings.getXposedReadonlySettings(), "com.example.mail", n, 1, null).size());
    }

    // An alert changes only sound and vibration, never the persistency or light flags.
    @Test
    public void alertLeavesPersistencyAndLightFlags() {
        int pinned = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Pin sets both pinning flags from 0, and Mute leaves them as they are.
        assertEquals(pinned, flagsAfter(ClearableMode.Pin, AlertMode.Mute, 0));
        // A light flag that was already set survives a muting alert.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, flagsAfter(ClearableMode.DoNotChange, AlertMode.Mute, Notification.FLAG_SHOW_LIGHTS));
        assertEquals(0, flagsAfter(ClearableMode.DoNotChange, AlertMode.VibrateOnly, 0));
        assertEquals(0, flagsAfter(ClearableMode.DoNotChange, AlertMode.SoundOnly, 0));
    }

    /**
     * Returns only the ongoing, lights and no-clear flags after apply, so changes to other flags
     * do not count. The package filter "p" makes the rule valid and lets it match the package
     * passed to apply.
     */
    private static int flagsAfter(ClearableMode persistency, AlertMode alert, int flags) {
        NotificationRule rule = new NotificationRule();
        rule.setName("r");
        rule.getPackageFilter().setPackage("p");
        rule.getPersistencyAction().setPersistency(persistency);
        rule.getAlertAction().setAction(alert);
        // A bare notification, so apply starts from exactly the given flags.
        Notification n = new Notification();
        n.flags = flags;
        rule.apply(n, 1, null, "p");
        return n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_NO_CLEAR);
    }
}
