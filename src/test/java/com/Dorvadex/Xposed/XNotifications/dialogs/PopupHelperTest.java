/*
 * A Robolectric test opens the custom-duration picker from PopupHelper on a plain activity and
 * drives its unit buttons and OK. The callback records the millisecond result, so only an accepted
 * duration shows up in the list.
 */
package com.Dorvadex.Xposed.XNotifications.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.Dorvadex.Xposed.XNotifications.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupHelperTest {
    // A duration the int result can't carry, in hours or in digits, leaves the picker open with
    // no result, as an empty field does; a duration it can carry is returned in ms.
    @Test
    public void customDurationBeyondTheIntResultIsNotReturned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        PopupHelper.showTimePicker(activity, activity.getWindow().getDecorView(), "Custom",
                (code, data) -> results.add(data.getIntExtra("PopupWindowResult", -1)));
        Screens.idle();
        // The popup is the last view added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(WindowManager.class))).getViews();
        View popup = windows.get(windows.size() - 1);
        // The input is found by its preset text "10".
        EditText input = (EditText) Screens.find(popup, EditText.class, "10");

        Screens.find(popup, Button.class, "Hours").performClick();
        // 600 h × 3,600,000 ms = 2,160,000,000, above Integer.MAX_VALUE (2,147,483,647).
        input.setText("600");
        Screens.find(popup, Button.class, "OK").performClick();
        assertEquals(List.of(), results);
        Screens.find(popup, Button.class, "Minutes").performClick();
        // Ten digits, larger than any int even before unit conversion.
        input.setText("9999999999");
        Screens.find(popup, Button.class, "OK").performClick();
        assertEquals(List.of(), results);
        assertTrue(popup.isAttachedToWindow());

        Screens.find(popup, Button.class, "Hours").performClick();
        // 596 h × 3,600,000 = 2,145,600,000 fits in an int, while 597 h would be 2,149,200,000.
        // That makes 596 the largest whole number of hours the picker can return.
        input.setText("596");
        Screens.find(popup, Button.class, "OK").performClick();
        assertEquals(List.of(596 * 3600000), results);
    }
}
