/*
 * Checks that PopupOptionsAdapter, acting as a search listener, narrows a RecyclerView of three
 * options to two for the query "ma" and restores all three for an empty query.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.Dorvadex.Xposed.XNotifications.adapters.PopupOptionsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Issue 23: a popup's option list narrowed by a search and widened again. */
@RunWith(RobolectricTestRunner.class)
public class PopupOptionsFilterTest {

    @Test
    public void theRowsFollowTheSearch() {
        // A bare Activity is enough to host the list and give it a window to lay out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PopupOptionsAdapter adapter = new PopupOptionsAdapter(activity, new ArrayList<>(Arrays.asList("Gmail", "Maps", "Chat")));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Layout and adapter updates are posted to the main looper, so each count is read only
        // after it idles.
        idle();
        assertEquals(3, list.getChildCount());

        adapter.onQueryTextChange("ma");
        idle();
        assertEquals(2, list.getChildCount());
        // An empty query widens the list back to every option.
        adapter.onQueryTextChange("");
        idle();
        assertEquals(3, list.getChildCount());
    }
}
