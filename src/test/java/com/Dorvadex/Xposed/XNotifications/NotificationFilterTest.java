/*
 * Tests how NotificationFilter.handleNotification turns stored settings into a verdict of Visible,
 * Hidden or Nothing. The settings it covers are per-package snoozes, the trial and licence state,
 * quiet-hours windows and scopes, and notification rules. Each test writes through the AppSettings
 * object taken in setUp and then calls handle, which builds a new filter every time, so a settings
 * change shows on the next call. A mute is checked on the notification itself, because the filter
 * clears its sound and rewrites its vibration pattern in place while still answering Visible.
 */
package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationFilter.Visibility;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.ClearableMode;
import com.Dorvadex.Xposed.XNotifications.model.HideOrMute;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationFilterTest {
    /**
     * Milliseconds, the same unit as System.currentTimeMillis, snooze expiry times and the
     * quiet-hours offsets.
     */
    private static final long HOUR = 60L * 60 * 1000;
    /**
     * No test installs these packages; the filter is only given the package string.
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private Context context;
    /**
     * Writes to this object reach the filter, as the changing verdicts within each test show.
     */
    private AppSettings settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getSettings(context);
        // Snoozes made before the last boot count as expired: give the device an hour of uptime.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /**
     * The id is fixed at 1 and the last two arguments at null and false in every call; the
     * returned verdict is what is checked, and a muted notification also shows the change on n.
     */
    private Visibility handle(String pkg, Notification n) {
        return new NotificationFilter().handleNotification(context, pkg, n, 1, null, false);
    }

    /**
     * Gives a mute something to remove: a sound URI plus DEFAULT_ALL, which the filter replaces
     * with a null sound and a one-entry zero vibration pattern.
     */
    private static Notification sounding() {
        Notification n = new Notification();
        n.sound = Uri.parse("content://media/internal/audio/media/3");
        n.defaults = Notification.DEFAULT_ALL;
        return n;
    }

    /**
     * Returns a mutable ArrayList, which the list setters take, rather than the fixed-size list
     * Arrays.asList gives.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    // Quiet hours are stored as ms from midnight; this gives now + delta, wrapped to a day.
    private static long offsetFromNow(long delta) {
        Date now = new Date();
        long day = 24 * HOUR;
        // Java's % keeps the dividend's sign, so the second "+ day) % day" maps negatives into [0,
        // day); at 00:30 with delta -HOUR, (-0.5h % 24h + 24h) % 24h = 23.5h, i.e. 23:30, and at
        // 23:30 with +HOUR, 24.5h % 24h = 0.5h.
        return ((now.getTime() - DateUtils.startOfDay(now).getTime() + delta) % day + day) % day;
    }

    /**
     * Start and end are given relative to now, so (-HOUR, HOUR) always puts the present inside the
     * window whatever the time of day.
     */
    private void quietHours(HideOrMute mode, AppScope scope, long startDelta, long endDelta) {
        settings.setQuietHoursEnabled(true);
        settings.setQuietHoursMode(mode);
        settings.setQuietHoursScope(scope);
        settings.setQuietHoursStartTimeOffsetFromMidnight(offsetFromNow(startDelta));
        settings.setQuietHoursEndTimeOffsetFromMidnight(offsetFromNow(endDelta));
    }

    /**
     * Matches one package and only makes it clearable; the mute test uses it as a rule that
     * matches without hiding.
     */
    private static NotificationRule packageRule(String pkg) {
        NotificationRule rule = new NotificationRule();
        rule.setName("rule " + pkg);
        rule.getPackageFilter().setPackage(pkg);
        rule.getPersistencyAction().setPersistency(ClearableMode.MakeClearable);
        return rule;
    }

    @Test
    public void snoozesAndLicenceDecideVisibility() {
        // With no snooze, rule or quiet hours stored, a sounding notification passes as Visible.
        assertEquals(Visibility.Visible, handle(CHAT, sounding()));

        long inAnHour = System.currentTimeMillis() + HOUR;
        // Both snoozes expire an hour ahead, so they are live during the calls that follow.
        settings.setPackagesActions(new ArrayList<>(Arrays.asList(
                new Snooze(CHAT, inAnHour, Snooze.SnoozeAction.Hide),
                new Snooze(MAIL, inAnHour, Snooze.SnoozeAction.Mute))));
        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        Notification mail = sounding();
        // A Mute snooze keeps the notification Visible but strips it: sound null, vibration {0}.
        assertEquals(Visibility.Visible, handle(MAIL, mail));
        assertNull(mail.sound);
        assertArrayEquals(new long[] {0L}, mail.vibrate);

        // Trial over: the filter stands aside, unless the last licence check was valid.
        settings.setFIDT(new Date(System.currentTimeMillis() - 20 * 24 * HOUR));
        // Moving the first-install date twenty days back ends the trial, and the filter then
        // returns Nothing, leaving even a snoozed package alone.
        assertEquals(Visibility.Nothing, handle(CHAT, sounding()));
        // Storing 1 as the last licence result brings the Hide snooze for CHAT back into force.
        settings.setLastLVResult(1);
        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        // An empty package name gets Nothing even while the filter is active.
        assertEquals(Visibility.Nothing, handle("", sounding()));
    }

    @Test
    public void snoozeEndsAtItsExpiry() throws InterruptedException {
        long expiresAt = System.currentTimeMillis() + 1000;
        settings.setPackagesActions(new ArrayList<>(Arrays.asList(new Snooze(CHAT, expiresAt, Snooze.SnoozeAction.Hide))));
        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        // Sleeps until 50 ms past expiry; Math.max keeps the argument from going negative, which
        // Thread.sleep would reject if the expiry had already passed.
        Thread.sleep(Math.max(0, expiresAt + 50 - System.currentTimeMillis()));
        assertEquals(Visibility.Visible, handle(CHAT, sounding()));
    }

    @Test
    public void quietHoursFollowWindowAndScope() {
        // IncludeWhiteList quiets only the listed packages, so CHAT is hidden and MAIL is not.
        quietHours(HideOrMute.Hide, AppScope.IncludeWhiteList, -HOUR, HOUR);
        settings.setQuietHoursWhiteList(list(CHAT));
        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        assertEquals(Visibility.Visible, handle(MAIL, sounding()));

        // ExcludeBlackList inverts that: every package except the listed ones is quieted.
        settings.setQuietHoursScope(AppScope.ExcludeBlackList);
        settings.setQuietHoursBlackList(list(CHAT));
        assertEquals(Visibility.Visible, handle(CHAT, sounding()));
        assertEquals(Visibility.Hidden, handle(MAIL, sounding()));

        // Windows that end before they start run across midnight (at most times of day).
        quietHours(HideOrMute.Hide, AppScope.IncludeAllApplications, HOUR, -2 * HOUR);
        // The window runs from an hour ahead round midnight to two hours ago, so now falls in its
        // gap and the notification stays Visible.
        assertEquals(Visibility.Visible, handle(CHAT, sounding()));
        // From an hour ago round to two hours ago covers all but one hour of the day, now
        // included.
        quietHours(HideOrMute.Hide, AppScope.IncludeAllApplications, -HOUR, -2 * HOUR);
        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        // A plain window that opens an hour from now has not started yet.
        quietHours(HideOrMute.Hide, AppScope.IncludeAllApplications, HOUR, 2 * HOUR);
        assertEquals(Visibility.Visible, handle(CHAT, sounding()));

        // Mute keeps a matched notification but silences it.
        quietHours(HideOrMute.Mute, AppScope.IncludeAllApplications, -HOUR, HOUR);
        // CHAT now matches a rule that does not hide, which checks that quiet-hours mute still
        // applies on top of a matched rule.
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(packageRule(CHAT))));
        Notification chat = sounding();
        assertEquals(Visibility.Visible, handle(CHAT, chat));
        assertNull(chat.sound);
        // and so does a notification that no rule matches.
        Notification mail = sounding();
        // Mute under IncludeAllApplications reaches MAIL too, though no rule names it.
        assertEquals(Visibility.Visible, handle(MAIL, mail));
        assertNull(mail.sound);
    }

    @Test
    public void matchingRulesHideOrShowOncePerBoot() {
        NotificationRule hide = packageRule(CHAT);
        hide.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        NotificationRule once = packageRule(MAIL);
        // ShowOnceBetweenBoots lets the first MAIL notification of this boot through and hides any
        // later one.
        once.getVisibilityAction().setVisibility(VisibilityMode.ShowOnceBetweenBoots);
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(hide, once)));

        assertEquals(Visibility.Hidden, handle(CHAT, sounding()));
        assertEquals(Visibility.Visible, handle(MAIL, sounding()));
        // The second MAIL call in the same boot is hidden, while the Hide rule hid CHAT from the
        // first call.
        assertEquals(Visibility.Hidden, handle(MAIL, sounding()));
    }
}
