/*
 * Drives the main activity through one long scenario in which state carries from step to step. It
 * starts with an empty rule list and a running trial, then lists rules stored while the activity
 * was paused, then checks each toolbar item by the intent it starts, and ends with an expired
 * trial and its licence warning. The helpers come from the statically imported Screens class.
 * Before changing stored rules or the first-run date, the test pauses the activity; after the
 * change it resumes and expects the new state on screen. The share step relies on the resolve info
 * registered at the start.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.Dorvadex.Xposed.XNotifications.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Issue 7, job 1: the home screen, its menu and the trial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeScreenTest {
    /**
     * Store URL prefix shared by the licence, rate and developer links checked below.
     */
    private static final String STORE = "https://play.google.com/store/apps/";

    @Test
    public void homeListsTheRulesOpensTheMenuTargetsAndTellsTheTrial() throws Exception {
        installApp("com.google.android.gm", "Gmail"); // a mail app taking shared text, for the share menu
        ResolveInfo compose = new ResolveInfo();
        compose.activityInfo = new ActivityInfo();
        compose.activityInfo.packageName = "com.google.android.gm";
        compose.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // Registers a handler for text/plain ACTION_SEND so the share menu has a target. The share
        // step later expects the inner intent to be aimed at this package.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), compose);
        var controller = launchHome();
        MainActivity home = controller.get();

        // No rules yet: the empty text. The trial has just begun.
        assertEquals(View.VISIBLE, home.findViewById(android.R.id.empty).getVisibility());
        Button fullVersion = home.findViewById(R.id.getFullVersionButton);
        assertEquals("Trial will end in 10 days\nGet full version", fullVersion.getText().toString());
        fullVersion.performClick();
        assertEquals(STORE + "details?id=com.Dorvadex.Xposed.XNotifications.License", nextStarted(home).getDataString());
        controller.pause();

        // Rules stored meanwhile are listed on return.
        NotificationRule hide = rule("Boss mail", "boss", "com.google.android.gm");
        hide.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        NotificationRule mute = rule("Quiet chat", "");
        mute.getContentFilter().setText("lunch");
        mute.getAlertAction().setAction(AlertMode.Mute);
        storeRules(hide, mute);
        resume(controller);
        assertEquals(View.GONE, home.findViewById(android.R.id.empty).getVisibility());
        // Each row reads name, then actions, then filter. The first rule names a package, so its
        // row has an icon strip.
        assertEquals(Arrays.asList("Boss mail", "Actions: Hide", "Title: boss"), texts(row(home, 0)));
        ViewGroup icons = row(home, 0).findViewById(R.id.packages_layout);
        // The first icon is only expected to become a TransitionDrawable later, so the check goes
        // through awaitMain instead of asserting at once.
        awaitMain(() -> ((ImageView) icons.getChildAt(0)).getDrawable() instanceof TransitionDrawable);
        assertEquals(Arrays.asList("Quiet chat", "Actions: Mute", "Content: lunch"), texts(row(home, 1)));
        // The second rule's package is empty, so its icon strip is hidden.
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.packages_layout).getVisibility());

        // The toolbar menu.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertStarted(SettingsActivity.class, nextStarted(home));
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertStarted(AboutActivity.class, nextStarted(home));
        shadowOf(home).clickMenuItem(R.id.action_share);
        // The share item starts a chooser, and the real share intent travels inside it as
        // EXTRA_INTENT.
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("XNotifications"));
        shadowOf(home).clickMenuItem(R.id.action_rate_us);
        assertEquals(STORE + "details?id=com.Dorvadex.Xposed.XNotifications", nextStarted(home).getDataString());
        shadowOf(home).clickMenuItem(R.id.action_more_from_developer);
        assertTrue(nextStarted(home).getDataString().startsWith(STORE + "developer?id="));

        // After the trial: the expired text and the licence warning, until it is turned off.
        controller.pause();
        // Eleven days is one more than the ten days the button showed earlier, so this resume must
        // show the expired state.
        firstRunDaysAgo(11);
        resume(controller);
        assertEquals("Trial expired\nGet full version", fullVersion.getText().toString());
        AlertDialog warning = latestDialog();
        assertTrue(warning.isShowing());
        assertTrue(texts(warning.getWindow().getDecorView()).get(0).startsWith("Google Play License Verification Failed"));
        // Ticking the checkbox before pressing the negative button turns the warning off. After a
        // later pause and resume, the latest dialog must still be this one, which proves no new
        // warning was shown.
        warning.findViewById(R.id.checkBox).performClick();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(warning.isShowing());
        controller.pause();
        resume(controller);
        assertEquals(warning, ShadowDialog.getLatestDialog());
        assertEquals("Trial expired\nGet full version", fullVersion.getText().toString());
    }
}
