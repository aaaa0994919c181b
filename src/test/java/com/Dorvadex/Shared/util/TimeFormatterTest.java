/*
 * Checks that TimeFormatter labels today's and yesterday's dates by name and gives older dates a
 * label starting with a digit, followed by ", " and the time.
 */
package com.Dorvadex.Shared.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    // The labels come through the numeric ids in ResourceIds, which public.xml pins.
    @Test
    public void relativeDatesNameTodayAndYesterday() {
        TimeFormatter formatter = TimeFormatter.getInstance(RuntimeEnvironment.getApplication());

        // The English labels are expected, so this relies on the default test locale.
        assertTrue(formatter.formatRelativeDate(new Date()).startsWith("Today, "));
        assertTrue(formatter.formatRelativeDate(new Date(System.currentTimeMillis() - DAY)).startsWith("Yesterday, "));
        // Ten days back gets neither name: a digit first, then ", " somewhere after it.
        assertTrue(formatter.formatRelativeDate(new Date(System.currentTimeMillis() - 10 * DAY)).matches("\\d.*, .*"));
    }
}
