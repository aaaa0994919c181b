/*
 * Robolectric tests drive the WhatsApp screens end to end and check their effects through
 * AppSettings and the broadcasts sent to WhatsApp. The first test flips a switch on the modes
 * screen, then runs the quick-messages editor. Adding, long-click selection across a recreation,
 * and removal must each reach the stored list and the rows on screen. The second test builds two
 * conversation adapters in turn. The third feeds the reply dialog the extras a hook sends and
 * follows paging, a live line update, typed and canned replies, and the dismiss broadcast on
 * destroy.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappConversationItem;
import com.Dorvadex.Xposed.XNotifications.adapters.SelectableListAdapter;
import com.Dorvadex.Xposed.XNotifications.adapters.WhatsappConversationAdapter;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppScreensTest {
    /**
     * Conversation id put into every dialog intent and required on each reply broadcast to
     * WhatsApp.
     */
    private static final String JID = "4915550001@s.whatsapp.net";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read after each UI action, so an assertion sees whatever the screen under test has stored.
     */
    private final AppSettings settings = AppSettings.getSettings(app);

    /**
     * Reads the value, clicks the switch, and expects the opposite value. The switch's resource
     * entry name is the failure message, so a failing run names the switch.
     */
    private void toggle(WhatsAppModesActivity modes, int switchId, Function<AppSettings, Boolean> getter) {
        boolean before = getter.apply(settings);
        ((SwitchCompat) modes.findViewById(switchId)).performClick();
        assertEquals(app.getResources().getResourceEntryName(switchId), !before, getter.apply(settings));
    }

    @Test
    public void aModesSwitchStoresAndTheEditorAddsSelectsAndRemovesMessages() throws Exception {
        // The editor is reached from the settings screen through the modes screen, as a user would
        // reach it.
        WhatsAppModesActivity modes = Screens.open(Screens.settings(), R.id.whatsAppModLayout, WhatsAppModesActivity.class);
        toggle(modes, R.id.whatsappIntegrationEnabled, AppSettings::isWhatsappNotificationsIntegrationEnabled);

        modes.findViewById(R.id.quickMessagesLayout).performClick();
        // Robolectric only records a started activity, so the recorded intent is used to build the
        // editor by hand.
        Intent intent = shadowOf(modes).getNextStartedActivity();
        assertEquals(QuickMessagesEditorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<QuickMessagesEditorActivity> controller =
                Robolectric.buildActivity(QuickMessagesEditorActivity.class, intent).setup();
        // Taken before anything is added; the counts below imply it holds four messages.
        List<String> defaults = settings.getWhatsAppQuickMessages();
        QuickMessagesEditorActivity editor = controller.get();
        add(editor, "On my way");
        add(editor, "");
        ArrayList<String> expected = new ArrayList<>(defaults);
        expected.add("On my way");
        assertEquals(expected, settings.getWhatsAppQuickMessages());
        // Four defaults plus "On my way" gives 5; the empty text added no row.
        assertEquals(5, rows(editor).getAdapter().getItemCount());

        // The first long click starts the selection on row 0.
        row(editor, 0).performLongClick();
        // The selection survives recreation (a rotation) and later toggles go on from it.
        editor = controller.recreate().get();
        idle();
        // Row 4 is the message added above.
        row(editor, 4).performLongClick();
        idle();
        View decor = editor.getWindow().getDecorView();
        // The action mode counts the selection: the one from before the recreation and the new one.
        assertEquals("2", ((TextView) decor.findViewById(R.id.action_bar_title)).getText().toString());
        decor.findViewById(R.id.action_remove).performClick();
        idle();
        Screens.pressOk();
        // A final copy, because editor was reassigned by the recreation and the lambda below needs
        // an effectively final variable.
        QuickMessagesEditorActivity shown = editor;
        // Waits until the removal shows. Rows 0 and 4 are gone, so 5 − 2 = 3 remain: defaults 1 to
        // 3.
        Screens.awaitMain(() -> rows(shown).getAdapter().getItemCount() == 3);
        assertEquals(defaults.subList(1, 4), settings.getWhatsAppQuickMessages());
        // A shorter list handed to the list's adapter: the rows on screen follow.
        ((SelectableListAdapter) rows(shown).getAdapter()).setItems(new ArrayList<>(defaults.subList(1, 2)));
        idle();
        assertEquals(1, rows(shown).getChildCount());
    }

    @Test
    public void aConversationListWithFewerChatsThanAnEarlierOneSelectsItsOwn() {
        // Paths point nowhere, so no avatar file is read.
        WhatsappConversationItem alice = new WhatsappConversationItem(JID, "Alice", "/nowhere/a.jpg");
        WhatsappConversationItem bob = new WhatsappConversationItem("4915550002@s.whatsapp.net", "Bob", "/nowhere/b.jpg");
        // Built only for what its construction leaves behind; the adapter itself is dropped.
        new WhatsappConversationAdapter(app, new ArrayList<>(Arrays.asList(alice, bob)));
        WhatsappConversationAdapter later = new WhatsappConversationAdapter(app, new ArrayList<>(Arrays.asList(bob)));
        // The later adapter selects its own single chat, not anything carried over from the
        // two-chat list.
        assertEquals(Arrays.asList(bob), later.getSelectedItems());
    }

    /**
     * The list of quick messages on the editor screen.
     */
    private static RecyclerView rows(QuickMessagesEditorActivity editor) {
        return editor.findViewById(R.id.recycler_view);
    }

    private static View row(QuickMessagesEditorActivity editor, int position) {
        // Runs pending work first so the row is laid out; without a laid-out row,
        // findViewHolderForAdapterPosition returns null.
        idle();
        return rows(editor).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container);
    }

    /** Add → type → Save; an empty message is not added. */
    private static void add(QuickMessagesEditorActivity editor, String text) {
        shadowOf(editor).clickMenuItem(R.id.action_add_quick_message);
        ((EditText) editor.findViewById(R.id.message_view)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The input panel hides after Save even when the text was empty and nothing was added.
        assertEquals(View.GONE, editor.findViewById(R.id.add_message_view_layout).getVisibility());
    }

    private Intent lastBroadcastToWhatsApp() {
        // The last broadcast must be a reply for JID aimed at WhatsApp's BootReceiver component;
        // with no broadcast at all, the get throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.whatsapp/com.whatsapp.BootReceiver", last.getComponent().flattenToString());
        assertEquals(JID, last.getStringExtra("JID_TO_QUICK_RESPONSE_KEY"));
        return last;
    }

    @Test
    public void quickReplyDialogPagesTakesNewLinesAndRepliesToWhatsApp() {
        // With dismissal on send off, a typed reply leaves the dialog open, as asserted after the
        // send.
        settings.setWhatsappDismissQuickReplyOnSend(false);
        // Extras shaped as the hook sends them: the lines as a JSON array string and the
        // conversation as JSON.
        Intent fromHook = new Intent(app, QuickMessagesDialogActivity.class)
                .putExtra("jid", JID)
                .putExtra("LINES_KEY", "[\"Hi\",\"Are you there?\",\"Call me\"]")
                .putExtra("WHATSAPP_CONVERSATION_ITEM_KEY",
                        new WhatsappConversationItem(JID, "Alice", "/nowhere/avatar.jpg").toJson().toString());
        ActivityController<QuickMessagesDialogActivity> controller =
                Robolectric.buildActivity(QuickMessagesDialogActivity.class, fromHook).setup();
        QuickMessagesDialogActivity dialog = controller.get();
        idle();
        assertFalse(dialog.isFinishing());
        TextView message = dialog.findViewById(R.id.incoming_message_view);
        View previous = dialog.findViewById(R.id.previous_message_button);
        View next = dialog.findViewById(R.id.next_message_button);
        assertEquals("Alice", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());

        // The dialog opens on the newest line, so there is no next button.
        assertEquals("Call me", message.getText().toString());
        assertEquals(View.GONE, next.getVisibility());
        // Two steps back from "Call me" reach "Hi", the first line, where previous hides.
        previous.performClick();
        previous.performClick();
        assertEquals("Hi", message.getText().toString());
        assertEquals(View.GONE, previous.getVisibility());
        next.performClick();
        assertEquals("Are you there?", message.getText().toString());

        // A new-notification broadcast for the same JID with a fourth line moves the open dialog
        // to "Now!".
        app.sendBroadcast(new Intent("QR_NEW_NOTIFICATION").putExtra("jid", JID)
                .putExtra("LINES_KEY", "[\"Hi\",\"Are you there?\",\"Call me\",\"Now!\"]"));
        idle();
        assertEquals("Now!", message.getText().toString());

        EditText input = dialog.findViewById(R.id.send_view);
        input.setText("Five minutes");
        // Sending broadcasts the typed text, clears the field and keeps the dialog open.
        dialog.findViewById(R.id.send_button).performClick();
        assertEquals("Five minutes", lastBroadcastToWhatsApp().getStringExtra("QUICK_RESPONSE_MESSAGE_KEY"));
        assertFalse(dialog.isFinishing());
        assertEquals("", input.getText().toString());

        RecyclerView quick = dialog.findViewById(R.id.recycler_view);
        idle();
        assertEquals(settings.getWhatsAppQuickMessages().size(), quick.getAdapter().getItemCount());
        // Tapping the third canned message sends that stored text and finishes the dialog, even
        // with dismissal on send off.
        quick.findViewHolderForAdapterPosition(2).itemView.findViewById(android.R.id.text1).performClick();
        assertEquals(settings.getWhatsAppQuickMessages().get(2),
                lastBroadcastToWhatsApp().getStringExtra("QUICK_RESPONSE_MESSAGE_KEY"));
        assertTrue(dialog.isFinishing());

        // Tearing the activity down sends one more broadcast, flagged as a dismissal.
        controller.pause().stop().destroy();
        assertTrue(lastBroadcastToWhatsApp().getBooleanExtra("IS_QUICK_REPLY_DIALOG_DISMISS_KEY", false));
    }
}
