/*
 * Drives the notification log screen with Robolectric. History entries are written through
 * HistoryManager on background threads that the tests wait for, and the home screen's action
 * button then opens the log for a result. A tapped log entry is returned to the home screen, which
 * opens the rule editor pre-filled from that notification, and the saved rule is matched against
 * the same notification. A second test checks group headings for an installed app with a
 * non-bitmap icon and for an uninstalled package, icon loading that finishes off the main thread,
 * and an adapter whose rows follow setItems.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Dorvadex.Xposed.XNotifications.adapters.NotificationLogAdapter;
import com.Dorvadex.Xposed.XNotifications.model.*;
import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Issue 7, job 7: a rule made from a notification in the log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class NotificationsLogTest {
    /**
     * Installed with labels in the tests, so their log headings read "Chat" and "Mail" rather than
     * the package names.
     */
    static final String CHAT = "com.example.chat";
    static final String MAIL = "com.example.mail";

    /**
     * The title, text and ticker set here are the values the rule editor later shows in its title,
     * content and ticker fields.
     */
    static Notification notification(String title, String text) {
        return new Notification.Builder(app(), "messages").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setTicker("New message").build();
    }

    /** The mini button of the action button's menu with the given title. */
    static FloatingActionButton miniButton(Activity home, String title) {
        ViewGroup menu = home.findViewById(R.id.actions_menu);
        // Scans only the menu's direct children and takes the first FloatingActionButton whose
        // title matches.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && title.equals(((FloatingActionButton) menu.getChildAt(i)).getTitle())) {
                return (FloatingActionButton) menu.getChildAt(i);
            }
        }
        // Fails with the missing title named, so a call whose result is ignored still works as a
        // presence check.
        throw new AssertionError("no button " + title);
    }

    static StatusBarNotification posted(String pkg, int id, String title, String text) {
        // Id and tag "chat" are the values passed later to rule.matches; the package doubles as
        // the op package.
        return new StatusBarNotification(pkg, pkg, id, "chat", 10001, 0, notification(title, text),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void notificationTappedInTheLogOpensANewRuleMadeFromIt() throws InterruptedException {
        installApp(CHAT, "Chat");
        installApp(MAIL, "Mail");
        // Up for ten minutes (the test's wall clock runs, its uptime clock doesn't), then the log
        // restarts: this boot's log is there, so the action button offers it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Empties the history so the log holds exactly the three entries saved below.
        HistoryManager.clearAll();
        // saveInHistory joins the thread that saving starts, so every entry is stored before the
        // log loads it.
        saveInHistory(posted(CHAT, 7, "Ann", "Lunch at noon?"));
        saveInHistory(posted(CHAT, 8, "Bob", "Running late"));
        saveInHistory(posted(MAIL, 9, "Boss", "Report due"));
        var home = launchHome();

        // Because a log exists, the tap opens a menu of mini buttons instead of starting the
        // editor directly as RuleEditorTest.newRule expects.
        home.get().findViewById(R.id.fab_expand_menu_button).performClick();
        idle();
        // The result is unused: this only asserts that "Add rule" sits beside "Add rule from log".
        miniButton(home.get(), "Add rule");
        miniButton(home.get(), "Add rule from log").performClick();
        // The log is started for a result, with request code 99, so its answer returns to the home
        // screen.
        IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(99, request.requestCode);
        assertStarted(NotificationsLogActivity.class, request.intent);

        NotificationsLogActivity log = Robolectric.buildActivity(NotificationsLogActivity.class, request.intent).setup().get();
        // Each app heads its group, which starts collapsed; a tap on Chat opens its group alone.
        List<String> titles = rowTitles(log);
        int chat = titles.indexOf("Chat");
        int mail = titles.indexOf("Mail");
        // Five rows: two app headings plus three entries, each entry listed after its app's
        // heading.
        assertEquals(5, titles.size());
        // Only group membership is asserted for Chat, since the order of Ann and Bob inside the
        // group is not checked.
        assertEquals(Set.of("Ann", "Bob"), Set.of(titles.get(chat + 1), titles.get(chat + 2)));
        assertEquals("Boss", titles.get(mail + 1));
        assertEquals(View.GONE, row(log, chat + 1).findViewById(R.id.expanded_layout).getVisibility());
        row(log, chat).findViewById(R.id.container).performClick();
        // The sublist starts at the heading, so indexOf gives the entry's offset from it; with
        // [Chat, Bob, Ann, …] and chat = 0, Ann is at offset 2 and row 2 is used.
        View entry = row(log, chat + titles.subList(chat, chat + 3).indexOf("Ann"));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.expanded_layout).getVisibility());
        // Opening Chat's group leaves Mail's entry collapsed.
        assertEquals(View.GONE, row(log, mail + 1).findViewById(R.id.expanded_layout).getVisibility());
        assertEquals("Lunch at noon?", text(entry, android.R.id.text2));
        // Tapping an expanded entry finishes the log with RESULT_OK and a result intent.
        entry.findViewById(R.id.container).performClick();
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());

        // The home screen is handed the log's result by hand, because Robolectric does not deliver
        // it between activities.
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        Intent open = nextStarted(home.get());
        // The flag marks the editor's rule as new, built from the chosen entry.
        assertTrue(open.getBooleanExtra("IsNewNotificationRule", false));
        var editor = RuleEditorTest.openEditor(open);
        View page = editor.get().findViewById(R.id.container);
        // The name defaults to "Untitled", and the title, ticker and content are copied from the
        // chosen notification.
        assertEquals(Arrays.asList("Untitled", "Ann", "New message", "Lunch at noon?"), Arrays.asList(text(page, R.id.name_view),
                text(page, R.id.title_view), text(page, R.id.ticker_view), text(page, R.id.content_view)));
        // Exactly one package row, the chat app that posted it.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.packages_list_layout)).getChildCount());
        RuleEditorTest.type(page, R.id.name_view, "Ann's lunch");
        RuleEditorTest.choose(page, R.id.alert_layout, R.string.mute);
        // leave drives the editor through pause, where its page saves the rule.
        RuleEditorTest.leave(editor);

        // Index 0 is read as the rule just saved from the log.
        NotificationRule rule = AppSettings.getSettings(app()).getNotificationRules().get(0);
        assertEquals("Ann's lunch", rule.getName());
        assertEquals(Arrays.asList(CHAT), rule.getPackageFilter().getPackages());
        // The saved rule must match the notification it was made from, with the same id, tag and
        // package.
        assertTrue(rule.matches(notification("Ann", "Lunch at noon?"), 7, "chat", CHAT));
    }

    @Test
    public void logShowsAppsWithAnyIconOrUninstalledAndFollowsItsList() throws InterruptedException {
        installApp(CHAT, "Chat");
        // A plain ColorDrawable in place of the bitmap icon that installApp sets, so the log must
        // cope with icons that are not bitmaps.
        shadowOf(app().getPackageManager()).setApplicationIcon(CHAT, new ColorDrawable(0xFF1E88E5));
        HistoryManager.clearAll();
        saveInHistory(posted(CHAT, 17, "Cleo", "Tea?"));
        // Never installed, so its heading falls back to the package name, which the next lines
        // look up.
        saveInHistory(posted("com.example.gone", 19, "Dan", "Bye"));
        NotificationsLogActivity log = start(NotificationsLogActivity.class, null);
        List<String> titles = rowTitles(log);
        int gone = titles.indexOf("com.example.gone");
        assertEquals("Dan", titles.get(gone + 1));
        ImageView chatIcon = row(log, titles.indexOf("Chat")).findViewById(android.R.id.icon);
        // The icon arrives from another thread; awaitMain runs the main looper until the row's
        // drawable has become a TransitionDrawable.
        awaitMain(() -> chatIcon.getDrawable() instanceof TransitionDrawable);

        // A shorter list, then the whole one again: the rows on screen follow.
        NotificationLogAdapter adapter = (NotificationLogAdapter) list(log).getAdapter();
        // Copied into its own ArrayList instead of passing the subList view, then one item gives
        // one child row.
        adapter.setItems(new ArrayList<>(HistoryManager.loadAll().subList(0, 1)));
        assertEquals(1, list(log).getChildCount());
        // Restoring the full list brings the row count back to two, so growing the list reaches
        // the screen as shrinking did.
        adapter.setItems(HistoryManager.loadAll());
        assertEquals(2, list(log).getChildCount());
    }
}
