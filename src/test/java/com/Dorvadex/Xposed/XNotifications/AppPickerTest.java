/*
 * Runs AppsActivity, the app picker, with three installed apps plus this app, which is listed as
 * "XNotifications". Rows show ticked apps first, then the rest, each group by label. A search
 * narrows the rows by label, and a tick made during a search re-sorts the rows at once. Leaving by
 * back or by the up arrow returns RESULT_OK with the ticked packages in EXTRA_APPS_INFO_LIST. The
 * tall screen size lets every row be laid out together. The second test gives an app an icon that
 * is no bitmap and waits for its row to show a fading icon.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Issue 7, job 6: the app picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AppPickerTest {

    /** Each row as "label", or "label ✓" when ticked; ticked apps come first, by label. */
    private static List<String> rows(AppsActivity apps) {
        List<String> rows = new ArrayList<>();
        // Goes by the adapter's item count and reads the checkbox and label of each laid-out row.
        for (int i = 0; i < list(apps).getAdapter().getItemCount(); i++) {
            boolean ticked = ((CheckBox) row(apps, i).findViewById(android.R.id.checkbox)).isChecked();
            rows.add(text(row(apps, i), android.R.id.text1) + (ticked ? " ✓" : ""));
        }
        return rows;
    }

    private static List<String> returnedPackages(Activity apps) {
        assertEquals(Activity.RESULT_OK, shadowOf(apps).getResultCode());
        // The result must be RESULT_OK before the package list is read from EXTRA_APPS_INFO_LIST.
        ArrayList<ApplicationInfo> infos = shadowOf(apps).getResultIntent().getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
        return infos.stream().map(info -> info.packageName).collect(Collectors.toList());
    }

    @Test
    public void searchNarrowsTheListAndTheTickedAppsComeBack() {
        installApp("com.example.chat", "Chat");
        installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        Intent intent = new Intent(app(), AppsActivity.class)
                .putStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST", new ArrayList<>(Arrays.asList("com.example.maps")));
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, intent).setup().get();
        // Maps was passed in as ticked, so it comes first; Chat, Mail and XNotifications follow by
        // label.
        assertEquals(Arrays.asList("Maps ✓", "Chat", "Mail", "XNotifications"), rows(apps));

        SearchView search = (SearchView) find(apps.findViewById(R.id.app_bar), SearchView.class, null);
        // "ma" keeps Maps and Mail, though their labels start with a capital, so the match ignores
        // case; Chat and XNotifications drop out.
        search.setQuery("ma", false);
        assertEquals(Arrays.asList("Maps ✓", "Mail"), rows(apps));
        // Row 1 is Mail. Once ticked it sorts before Maps by label.
        row(apps, 1).performClick();
        assertEquals(Arrays.asList("Mail ✓", "Maps ✓"), rows(apps));

        search.setQuery("", false);
        // Clearing the search brings back the other rows and keeps both ticks.
        assertEquals(Arrays.asList("Mail ✓", "Maps ✓", "Chat", "XNotifications"), rows(apps));
        apps.onBackPressed();
        // Maps comes back before Mail, which differs from the list's label order.
        assertEquals(Arrays.asList("com.example.maps", "com.example.mail"), returnedPackages(apps));

        // Opened with no list, left by the up arrow with nothing ticked: an empty list comes back.
        AppsActivity none = Robolectric.buildActivity(AppsActivity.class, new Intent(app(), AppsActivity.class)).setup().get();
        // No package list was passed and nothing was ticked, yet a list still comes back, empty.
        none.onSupportNavigateUp();
        assertEquals(Collections.emptyList(), returnedPackages(none));
    }

    @Test
    public void anAppWhoseIconIsNoBitmapGetsItsIconInTheList() {
        installApp("com.example.chat", "Chat");
        // A ColorDrawable is not a bitmap, so the picker must draw it itself to show it.
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.chat", new ColorDrawable(0xFF1E88E5));
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, new Intent(app(), AppsActivity.class)).setup().get();
        assertEquals("Chat", rows(apps).get(0));
        // The icon is set later, so awaitMain polls until the row holds a TransitionDrawable.
        awaitMain(() -> ((ImageView) row(apps, 0).findViewById(android.R.id.icon)).getDrawable() instanceof TransitionDrawable);
    }
}
