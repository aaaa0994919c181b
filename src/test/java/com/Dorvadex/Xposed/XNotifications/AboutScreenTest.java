/*
 * Opens the about screen with the intent the home menu's about item builds, and checks the shown
 * version. It then clicks the three links in turn and checks the intent each one starts: a view of
 * a developer page, a mail with one recipient and a feedback subject, and a web page.
 */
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
    public void theVersionIsShownAndTheLinksFireTheirIntents() {
        // The intent comes from the menu helper, so the test also checks that the item points at
        // AboutActivity.
        Intent intent = Screens.fromHomeMenu(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        String version = ((TextView) about.findViewById(R.id.versionView)).getText().toString();
        // The label is followed by " 2.6.6". The text is passed as the message, so a failure shows
        // what was displayed.
        assertTrue(version, version.startsWith(about.getString(R.string.version_en) + " 2.6.6"));

        about.findViewById(R.id.appImage).performClick();
        // getNextStartedActivity takes each started intent off the queue, so every click is
        // checked against its own intent.
        Intent developerPage = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developerPage.getAction());
        assertTrue(developerPage.getDataString(), developerPage.getDataString().contains("developer"));

        about.findViewById(R.id.sendFeedbackButton).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        // The mail MIME type, with exactly one address in EXTRA_EMAIL.
        assertEquals("message/rfc822", feedback.getType());
        assertEquals(1, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains(about.getString(R.string.feedback_en)));

        about.findViewById(R.id.followUsButton).performClick();
        Intent forum = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        // A scheme starting with "http" accepts both http and https.
        assertTrue(forum.getDataString(), forum.getData().getScheme().startsWith("http"));
    }
}
