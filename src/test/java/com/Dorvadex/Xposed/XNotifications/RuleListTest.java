package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.adapters.RuleListAdapter;
import com.Dorvadex.Xposed.XNotifications.model.*;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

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

    @Test
    public void draggedRuleKeepsItsNewPlaceAndOpensOnATap() {
        storeRules(rule("Alpha", "a"), rule("Beta", "b"), rule("Gamma", "c"));
        var controller = launchHome();
        MainActivity home = controller.get();
        RuleListAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list(home).getAdapter(), RuleListAdapter.class);
        String alpha = AppSettings.getSettings(home).getNotificationRules().get(0).getUuid();

        // Alpha dragged from the top to the bottom, as the drag manager ends a drag.
        adapter.onItemDragStarted(0);
        adapter.onMoveItem(0, 2);
        adapter.onItemDragFinished(0, 2, true);
        idle();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rowTitles(home));

        container(home, 2).performClick();
        String opened = nextStarted(home).getStringExtra("NotificationRule");
        assertEquals(alpha, NotificationRule.fromJsonString(opened).getUuid());
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), storedNames());
        resume(controller);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rowTitles(home));
    }
}
