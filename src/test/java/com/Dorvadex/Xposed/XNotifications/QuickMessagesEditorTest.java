package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuickMessagesEditorTest {

    @Test
    public void removingTheLaterOfTwoEqualMessagesKeepsTheOrder() {
        AppSettings settings = AppSettings.getSettings(RuntimeEnvironment.getApplication());
        settings.setWhatsAppQuickMessages(new ArrayList<>(Arrays.asList("Yes", "No", "Yes")));
        QuickMessagesEditorActivity editor = Robolectric.buildActivity(QuickMessagesEditorActivity.class).setup().get();
        RecyclerView rows = editor.findViewById(R.id.recycler_view);
        Screens.idle();

        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.container).performLongClick();
        Screens.idle();
        editor.getWindow().getDecorView().findViewById(R.id.action_remove).performClick();
        Screens.idle();
        Screens.pressOk();
        Screens.awaitMain(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Yes", "No"), settings.getWhatsAppQuickMessages());
    }
}
