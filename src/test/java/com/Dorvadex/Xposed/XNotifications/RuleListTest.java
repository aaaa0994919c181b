package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Issue 7, jobs 4 and 5: selecting rules to remove them, and reordering them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class RuleListTest {

    /** The action mode's title, or null out of the mode. */
    private static String mode(MainActivity home) {
        View bar = find(home.getWindow().getDecorView(), ActionBarContextView.class, null);
        return bar == null ? null : ((ActionBarContextView) bar).getTitle().toString();
    }

    /** Taps an action of the action mode's bar. */
    private static void tapAction(MainActivity home, String title) {
        find(find(home.getWindow().getDecorView(), ActionBarContextView.class, null), TextView.class, title).performClick();
        idle();
    }

    private static View container(MainActivity home, int position) {
        return row(home, position).findViewById(R.id.container);
    }

    @Test
    public void longPressSelectsRulesWhichAreRemovedAfterConfirming() {
        storeRules(rule("Alpha", "a"), rule("Beta", "b"), rule("Gamma", "c"));
        MainActivity home = launchHome().get();

        container(home, 0).performLongClick();
        idle();
        assertEquals(10, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("1", mode(home));
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.drag_handle).getVisibility());

        // Select all, and again for none: the mode ends.
        tapAction(home, "Select all");
        assertEquals("3", mode(home));
        tapAction(home, "Select all");
        assertNull(mode(home));

        // A long press starts the mode again; a tap adds to it rather than opening the rule.
        container(home, 0).performLongClick();
        container(home, 2).performClick();
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("2", mode(home));

        tapAction(home, "Remove");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMain(() -> storedNames().size() == 1);
        assertEquals(Arrays.asList("Beta"), storedNames());
        assertEquals(Arrays.asList("Beta"), rowTitles(home));
        assertNull(mode(home));
        assertFalse("the progress dialog stays", ShadowDialog.getLatestDialog().isShowing());
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // While a drag lasts, its auto-scroll runs every frame: a frame's worth of the queue goes.
        for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Drags a row by its handle, a finger's move at a time, down to where another row is. */
    private static void drag(MainActivity home, int from, int to) {
        RecyclerView list = list(home);
        View handle = row(home, from).findViewById(R.id.drag_handle);
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        float distance = row(home, to).getTop() - row(home, from).getTop();
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 20; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + distance * step / 20);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + distance);
    }

    @Test
    public void draggedRuleKeepsItsNewPlaceAndOpensOnATap() {
        storeRules(rule("Alpha", "a"), rule("Beta", "b"), rule("Gamma", "c"));
        var controller = launchHome();
        MainActivity home = controller.get();
        String alpha = AppSettings.getSettings(home).getNotificationRules().get(0).getUuid();
        long alphaId = list(home).getAdapter().getItemId(0);

        drag(home, 0, 2);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rowTitles(home));
        // The moved rule keeps its stable id.
        assertEquals(alphaId, list(home).getAdapter().getItemId(2));
        // Settings from the menu and back: the order on screen is the one stored.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertStarted(SettingsActivity.class, nextStarted(home));
        controller.pause();
        resume(controller);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), storedNames());
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rowTitles(home));

        container(home, 2).performClick();
        String opened = nextStarted(home).getStringExtra("NotificationRule");
        assertEquals(alpha, NotificationRule.fromJsonString(opened).getUuid());
    }
}
