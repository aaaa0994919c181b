package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.Arrays;

/** Issue 7, job 7: a rule made from a notification in the log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class NotificationsLogTest {
    static final String CHAT = "com.example.chat";

    static Notification notification(String title, String text) {
        return new Notification.Builder(app(), "messages").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setTicker("New message").build();
    }

    /** The mini button of the action button's menu with the given title. */
    static FloatingActionButton miniButton(Activity home, String title) {
        ViewGroup menu = home.findViewById(R.id.actions_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && title.equals(((FloatingActionButton) menu.getChildAt(i)).getTitle())) {
                return (FloatingActionButton) menu.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + title);
    }

    @Test
    public void notificationTappedInTheLogOpensANewRuleMadeFromIt() {
        installApp(CHAT, "Chat");
        // Up for ten minutes (the test's wall clock runs, its uptime clock doesn't), then the log
        // restarts: this boot's log is there, so the action button offers it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        HistoryManager.clearAll();
        HistoryManager.saveInBackground(new StatusBarNotification(CHAT, CHAT, 7, "chat", 10001, 0,
                notification("Ann", "Lunch at noon?"), Process.myUserHandle(), null, System.currentTimeMillis()));
        for (int i = 0; i < 200 && HistoryManager.loadAll().isEmpty(); i++) {
            sleep(10); // the module records on a thread of its own
        }
        var home = launchHome();

        home.get().findViewById(R.id.fab_expand_menu_button).performClick();
        idle();
        miniButton(home.get(), "Add rule");
        miniButton(home.get(), "Add rule from log").performClick();
        IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(99, request.requestCode);
        assertStarted(NotificationsLogActivity.class, request.intent);

        NotificationsLogActivity log = Robolectric.buildActivity(NotificationsLogActivity.class, request.intent).setup().get();
        assertEquals(1, list(log).getAdapter().getItemCount());
        View entry = row(log, 0);
        assertEquals("Ann", text(entry, android.R.id.text1));
        assertEquals("Lunch at noon?", text(entry, android.R.id.text2));
        entry.findViewById(R.id.container).performClick();
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());

        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        Intent open = nextStarted(home.get());
        assertTrue(open.getBooleanExtra("IsNewNotificationRule", false));
        var editor = RuleEditorTest.openEditor(open);
        View page = editor.get().findViewById(R.id.container);
        assertEquals(Arrays.asList("Untitled", "Ann", "New message", "Lunch at noon?"), Arrays.asList(text(page, R.id.name_view),
                text(page, R.id.title_view), text(page, R.id.ticker_view), text(page, R.id.content_view)));
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.packages_list_layout)).getChildCount());
        RuleEditorTest.type(page, R.id.name_view, "Ann's lunch");
        RuleEditorTest.choose(page, R.id.alert_layout, R.string.mute);
        RuleEditorTest.leave(editor);

        NotificationRule rule = AppSettings.getSettings(app()).getNotificationRules().get(0);
        assertEquals("Ann's lunch", rule.getName());
        assertEquals(Arrays.asList(CHAT), rule.getPackageFilter().getPackages());
        assertTrue(rule.matches(notification("Ann", "Lunch at noon?"), 7, "chat", CHAT));
    }
}
