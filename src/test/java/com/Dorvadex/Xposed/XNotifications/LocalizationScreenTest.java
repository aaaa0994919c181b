/*
 * Opens the localization screen from the settings screen. It checks that editing the first label
 * stores an override in AppSettings and shows it in the list, and that the reset menu item removes
 * the override again.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.dialog;
import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static com.Dorvadex.Xposed.XNotifications.Screens.pressOk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationScreenTest {
    @Test
    public void aLabelIsOverriddenThenReset() throws Exception {
        LocalizationActivity screen = Screens.open(Screens.settings(), R.id.localizationLayout, LocalizationActivity.class);
        AppSettings settings = AppSettings.getSettings(screen);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The first default label, shown in the list as its own key.
        String key = Localization.getDefaultLabels().get(0);
        assertEquals(key, ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // Tapping the row opens an edit dialog prefilled with the key; OK saves the new text.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        idle();
        EditText edit = dialog().findViewById(android.R.id.edit);
        assertEquals(key, edit.getText().toString());
        edit.setText("Gelesen");
        pressOk();

        assertEquals("Gelesen", Localization.fromSettings(settings).localize(key));
        // idle lets the list refresh before its second line is read.
        idle();
        assertEquals("Gelesen", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        // Reset brings back the key both in the settings and in the list.
        shadowOf(screen).clickMenuItem(R.id.action_reset);
        idle();
        assertEquals(key, Localization.fromSettings(settings).localize(key));
        assertEquals(key, ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }
}
