package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    @Test
    public void theVersionIsShownAndEachLinkFiresItsIntent() {
        Intent intent = Screens.fromHomeMenu(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        String version = ((TextView) about.findViewById(R.id.versionView)).getText().toString();
        assertTrue(version, version.startsWith(about.getString(R.string.version_en) + " 2.6.6"));

        Intent developerPage = null;
        for (int id : new int[]{R.id.appImage, R.id.applicationNameView, R.id.developerView}) {
            about.findViewById(id).performClick();
            Intent fired = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, fired.getAction());
            assertTrue(fired.getDataString(), fired.getDataString().contains("developer"));
            if (developerPage != null) assertTrue(developerPage.filterEquals(fired));
            developerPage = fired;
        }
        for (int id : new int[]{R.id.sendFeedbackButton, R.id.whatYouThinkView}) {
            about.findViewById(id).performClick();
            Intent fired = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, fired.getAction());
            assertEquals("message/rfc822", fired.getType());
            assertEquals(1, fired.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
            assertTrue(fired.getStringExtra(Intent.EXTRA_SUBJECT).contains(about.getString(R.string.feedback_en)));
        }
        for (int id : new int[]{R.id.followUsButton, R.id.licensesButton}) {
            about.findViewById(id).performClick();
            Intent fired = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, fired.getAction());
            assertTrue(fired.getDataString(), fired.getData().getScheme().startsWith("http"));
        }
    }
}
