/*
 * Tests the snooze screen: each preset row and the date-and-time pickers close the screen and
 * toast a time, which must equal what TimeFormatter.formatRelativeDate gives for a time the test
 * computes itself. Before each test the clock is set to 24-hour form and the default zone becomes
 * a fixed offset in which the local hour is 19, so tonight and tomorrow fall at known hours; the
 * old zone is put back afterwards. Each check opens a fresh SnoozeActivity with the same title and
 * key.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.Dorvadex.Shared.util.TimeFormatter;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SnoozeScreenTest {
    private final TimeZone zone = TimeZone.getDefault();

    /** The device shows a 24-hour clock, in a time zone where it is now 19 o'clock. */
    @Before
    public void sevenInTheEvening() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        TimeZone.setDefault(zoneWhereItIs(19));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A fixed-offset zone in which the local hour is now the given one (the minutes stay UTC's). */
    private static TimeZone zoneWhereItIs(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Example: at 03 UTC, for 19, (16 % 24 + 36) % 24 - 12 = -8, so GMT-08:00; at 22 UTC, -3 %
        // 24 is -3 in Java and +36 keeps it positive, giving -3; offsets stay within -12 to +11.
        int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 36) % 24 - 12;
        // Written as GMT with a sign and two-digit hours, for example GMT-08:00.
        return TimeZone.getTimeZone(String.format("GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset)));
    }

    private static SnoozeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnoozeActivity.class)
                .putExtra("Title", "Snooze Chat").putExtra("Key", "0|com.example.chat|7|null|10001");
        SnoozeActivity snooze = Screens.start(SnoozeActivity.class, intent);
        assertEquals("Snooze Chat", ((TextView) snooze.findViewById(R.id.titleView)).getText().toString());
        return snooze;
    }

    private static String shown(Calendar time) {
        // Expected text comes from the same formatter the screen is checked against.
        return TimeFormatter.getInstance(RuntimeEnvironment.getApplication()).formatRelativeDate(time.getTime());
    }

    private static String in(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return shown(c);
    }

    /**
     * Moves the given number of days, then fixes hour and minute; the seconds stay those of now.
     */
    private static String at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return shown(c);
    }

    /** Taps the choice; the screen closes and its toast names the time. */
    private static String tap(int rowId) {
        // A new screen is opened for every tap.
        SnoozeActivity snooze = open();
        snooze.findViewById(rowId).performClick();
        assertTrue(snooze.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachChoiceGivesItsTimeAndCloses() {
        // The minute may turn over during the tap.
        String before = in(10);
        String toast = tap(R.id.tenMinutesLayout);
        assertTrue(toast, toast.equals(before) || toast.equals(in(10)));
        before = in(60);
        toast = tap(R.id.oneHourLayout);
        assertTrue(toast, toast.equals(before) || toast.equals(in(60)));
        // At 19 local time, tonight is 20:00 today and tomorrow is 8:00 the next day.
        assertEquals(at(0, 20, 0), tap(R.id.tonightLayout));
        assertEquals(at(1, 8, 0), tap(R.id.tomorrowLayout));
        // Two days ahead at 9:30.
        pickDateAndTime(2, 9, 30);
        assertEquals(at(2, 9, 30), ShadowToast.getTextOfLatestToast());
    }

    /** With a 12-hour clock the screen opens too, tomorrow's time written the device's way. */
    @Test
    public void aTwelveHourClockShowsTomorrowWithItsMark() {
        // Switches to the 12-hour form before opening the screen.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        SnoozeActivity snooze = open();
        assertTrue(((TextView) snooze.findViewById(R.id.tomorrowView)).getText().toString().endsWith("8:00 AM"));
    }

    @Test
    public void aTimeInThePastIsRefused() {
        // Yesterday at 9:30 is in the past; pickDateAndTime still requires the screen to finish,
        // so a refused time closes it too.
        SnoozeActivity snooze = pickDateAndTime(-1, 9, 30);
        assertEquals(snooze.getString(R.string.invalid_snooze_date_time), ShadowToast.getTextOfLatestToast());
    }

    /** Date picker: tap the day, Done; then the radial time picker: set the hand, Done. */
    private static SnoozeActivity pickDateAndTime(int days, int hour, int minute) {
        SnoozeActivity snooze = open();
        snooze.findViewById(R.id.pickDateAndTimeLayout).performClick();
        idle();
        CalendarDatePickerDialogFragment date = (CalendarDatePickerDialogFragment)
                snooze.getSupportFragmentManager().findFragmentByTag("DATE_PICKER_TAG");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.MONTH is zero-based and passed unchanged.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(R.id.done_button).performClick();
        idle();

        // After the date's Done, the time picker is found under TIME_PICKER_TAG.
        DialogFragment time = (DialogFragment) snooze.getSupportFragmentManager().findFragmentByTag("TIME_PICKER_TAG");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.time_picker)).setTime(hour, minute);
        time.getDialog().findViewById(R.id.done_button).performClick();
        idle();
        assertTrue(snooze.isFinishing());
        return snooze;
    }
}
