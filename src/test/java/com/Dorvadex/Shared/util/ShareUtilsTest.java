/*
 * Checks that ShareUtils.shareToApps, with none of its listed apps installed, starts a chooser
 * around an ACTION_SEND intent whose text begins with the given message and a newline.
 */
package com.Dorvadex.Shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Dorvadex.Shared.SharedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    @Test
    public void sharingWithoutAnyListedAppOffersAPlainTextShare() {
        // setup runs the activity through create, start and resume, so it can start the chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareUtils.shareToApps(activity, (SharedApplication) RuntimeEnvironment.getApplication(), "Share", "Check it out");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the prefix is pinned; what shareToApps appends after the newline is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check it out\n"));
    }
}
