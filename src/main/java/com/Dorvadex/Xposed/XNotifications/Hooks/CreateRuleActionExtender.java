/*
 * Adds a "Create Rule" entry to the actions offered for a heads-up notification and, when that
 * entry is picked, builds a new rule from the notification and opens the rule editor activity with
 * it. extractTexts offers the localized label only when the actions provider marks it visible, and
 * matches compares the picked text with that same localized label, so both sides must localize the
 * same key.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.util.XposedLogger;

import java.util.ArrayList;

public class CreateRuleActionExtender extends NotificationFilterBase {

    /**
     * Unlocalized key that is run through Localization both when offering the entry and when
     * matching it, so changing it changes both sides together.
     */
    public static String createRuleTitle = "Create Rule";

    @Override
    public ArrayList<String> extractTexts(View headsUpView, StatusBarNotification notification, AppSettings settings, ActionsProvider actionsProvider, Localization loc) {
        ArrayList<String> items = new ArrayList<>();
        if (actionsProvider.isVisible(ActionsProvider.createRuleLabel)) {
            items.add(loc.localize(createRuleTitle));
        }
        return items;
    }

    @Override
    public boolean matches(View headsUpView, StatusBarNotification notification, String text, Localization loc) {
        boolean handled = false;
        // The comparison ignores case, so the picked text only has to equal the localized label up
        // to case.
        if (text.equalsIgnoreCase(loc.localize(createRuleTitle))) {
            try {
                // The notification is turned into NotificationData, which seeds the new rule; the
                // rule's name is the app label of the posting package.
                NotificationData notificationData = NotificationData.fromStatusBar(notification);
                NotificationRule newRule = NotificationRule.fromNotification((notificationData));
                newRule.setName(ShareUtils.getAppLabel(headsUpView.getContext(), notificationData.getPackage()));
                Intent notificationActivity = new Intent();
                notificationActivity.setComponent(new ComponentName("com.Dorvadex.Xposed.XNotifications", "com.Dorvadex.Xposed.XNotifications.NotificationRuleActivity"));
                notificationActivity.putExtra("IsNewNotificationRule", true);
                // The rule travels as a JSON string extra, and the IsNewNotificationRule flag
                // tells the receiving activity to treat it as new.
                notificationActivity.putExtra("NotificationRule", newRule.toJsonString());
                notificationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TaskStackBuilder.create(headsUpView.getContext())
                        .addNextIntentWithParentStack(notificationActivity)
                        .startActivities();
                // Reached only after the activity launch succeeded, because any throw above jumps
                // to the catch; handled becomes true only on this full path.
                StatusBarHook.callZeroArgMethod(getResult());
                handled = true;
            } catch (Throwable throwable) {
                // Any failure is logged and matches returns false.
                new XposedLogger("XNotifications").logException("Error creating rule from notification", throwable);
            }
        }
        return handled;
    }
}
