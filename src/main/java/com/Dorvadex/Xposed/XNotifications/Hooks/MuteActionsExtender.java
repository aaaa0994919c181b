/*
 * Offers mute, unmute and hide entries for a heads-up notification and carries out the one picked.
 * extractTexts shows "Unmute" when settings already hold a Mute rule for the notification's
 * package and "Mute" otherwise, and shows "Hide" only when the SnoozeExtender singleton exists and
 * is applicable. matches maps a picked label back to an action: mute and hide open a duration list
 * through showMuteOptions, whose callback sends a broadcast built by PackageActionReceiver, while
 * unmute broadcasts at once. Every hide action also clears the shown notification through
 * SnoozeExtender.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Activity;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.Dorvadex.Xposed.XNotifications.Service.PackageActionReceiver;
import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.XNotifications.dialogs.PopupHelper;
import com.Dorvadex.Xposed.XNotifications.dialogs.PopupHelper.ResultCallback;
import com.Dorvadex.Xposed.util.XposedLogger;

import java.util.ArrayList;
import java.util.Date;

public class MuteActionsExtender extends NotificationFilterBase {

    /**
     * Walks up from the view's parent to the first ancestor that is a ViewGroup and returns it;
     * when no such ancestor exists the view itself is returned, so the popups always get an
     * anchor.
     */
    private View findParentViewGroup(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && (!(parent instanceof ViewGroup)))
            parent = parent.getParent();

        if (parent != null)
            view = (View) parent;

        return view;
    }

    /**
     * The labels are localized here and localized again for each comparison in the callback, so
     * the list and the comparisons must use the same keys.
     */
    private void showMuteOptions(final View headsUpView, final StatusBarNotification notification, final Snooze.SnoozeAction action, final Localization loc) {
        ArrayList<String> popupItems = new ArrayList<String>();
        popupItems.add(loc.localize("15 Minutes"));
        popupItems.add(loc.localize("30 Minutes"));
        popupItems.add(loc.localize("1 Hour"));
        popupItems.add(loc.localize("3 Hours"));
        popupItems.add(loc.localize("Until next boot"));
        popupItems.add(loc.localize("Always"));
        popupItems.add(loc.localize("Custom..."));

        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(int requestCode, Intent data) {
                long millis;
                // A cancelled or failed popup applies nothing.
                if (requestCode != Activity.RESULT_OK)
                    return;

                String item = data.getStringExtra("PopupWindowResult");

                // "Always" sends a permanent rule instead of a timed Snooze; for Hide it also
                // clears the current notification at once, as applyMuteRule does for timed rules.
                if (item.equalsIgnoreCase(loc.localize("Always"))) {
                    Intent permanentMute = PackageActionReceiver.createPermanentIntent(headsUpView.getContext(), notification.getPackageName(), action);
                    headsUpView.getContext().sendBroadcast(permanentMute);

                    if (action == Snooze.SnoozeAction.Hide) {
                        SnoozeExtender.getInstance().clear(headsUpView, notification);
                    }

                } else if (item.equalsIgnoreCase(loc.localize("Until next boot"))) {
                    // Long.MAX_VALUE as the end time means no clock time ever reaches it.
                    applyMuteRule(headsUpView, notification, new Snooze(notification.getPackageName(), Long.MAX_VALUE, action));

                } else {
                    // Durations are in milliseconds; for example "3 Hours" gives 3 * 60 * 60 *
                    // 1000 = 10,800,000, which still fits an int before it is stored in the long.
                    if (item.equals("Debug")) {
                        millis = 30 * 1000;   // 30 sec

                    } else if (item.equals(loc.localize("15 Minutes"))) {
                        millis = 15 * 60 * 1000;

                    } else if (item.equals(loc.localize("30 Minutes"))) {
                        millis = 30 * 60 * 1000;

                    } else if (item.equals(loc.localize("1 Hour"))) {
                        millis = 60 * 60 * 1000;

                    } else if (item.equals(loc.localize("3 Hours"))) {
                        millis = 3 * 60 * 60 * 1000;

                    } else if (item.equals(loc.localize("Custom..."))) {
                        // The time picker returns an int that is added to the current time in
                        // milliseconds to form the end time.
                        ResultCallback resultCallback = new ResultCallback() {

                            @Override
                            public void onResult(int requestCode, Intent data) {
                                int value = data.getIntExtra("PopupWindowResult", -1);
                                if (value < 0)
                                    log.logError("Illegal value: " + value);

                                // The value 1207 reopens the duration list instead of being used
                                // as a time.
                                if (value == 1207) {
                                    // go back to the options menu
                                    showMuteOptions(headsUpView, notification, action, loc);

                                } else {
                                    long time = new Date().getTime() + value;
                                    applyMuteRule(headsUpView, notification, new Snooze(notification.getPackageName(), time, action));
                                }
                            }
                        };
                        PopupHelper.showTimePicker(headsUpView.getContext(), findParentViewGroup(headsUpView), "Custom", resultCallback);
                        // Returns here because the picker's own callback applies the snooze; the
                        // shared code below would run with no duration.
                        return;

                    } else {
                        // An unknown label only shows a toast and applies no rule.
                        Toast.makeText(headsUpView.getContext(), "Unsupported item: " + item, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Turns the relative duration into an absolute end time; picking 30 minutes at
                    // time T gives T + 1,800,000.
                    millis = new Date().getTime() + millis;
                    applyMuteRule(headsUpView, notification, new Snooze(notification.getPackageName(), millis, action));
                }
            }
        };

        PopupHelper.showList(headsUpView.getContext(), findParentViewGroup(headsUpView), null, popupItems, resultCallback);
    }

    /**
     * Timed and boot-long rules all go through a broadcast to PackageActionReceiver; Hide also
     * clears the visible notification through the SnoozeExtender singleton.
     */
    private void applyMuteRule(View headsUpView, StatusBarNotification notification, Snooze snooze) {
        headsUpView.getContext().sendBroadcast(PackageActionReceiver.createActionIntent(headsUpView.getContext(), snooze));

        if (snooze.getAction() == Snooze.SnoozeAction.Hide)
            SnoozeExtender.getInstance().clear(headsUpView, notification);
    }

    @Override
    public ArrayList<String> extractTexts(View headsUpView, StatusBarNotification notification, AppSettings settings, ActionsProvider actionsProvider, Localization loc) {
        ArrayList<String> items = new ArrayList<>();

        // mute items
        if (actionsProvider.isVisible(ActionsProvider.muteLabel)) {
            boolean found = false;
            // The first Mute rule whose package equals the notification's package, ignoring case,
            // makes the entry read "Unmute".
            for (Snooze rule : settings.getPackageActionsOfKind(Snooze.SnoozeAction.Mute)) {
                if (rule.getPackageName().equalsIgnoreCase(notification.getPackageName())) {
                    found = true;
                    break;
                }
            }

            items.add(found ? loc.localize("Unmute notifications")
                    : loc.localize("Mute notifications"));
        }


        // hide items
        if (actionsProvider.isVisible(ActionsProvider.hideLabel) &&
                SnoozeExtender.getInstance() != null && SnoozeExtender.getInstance().isApplicable()) {

            items.add(loc.localize("Hide notifications"));
        }

        return items;
    }

    @Override
    public boolean matches(View headsUpView, StatusBarNotification notification, String text, Localization loc) {
        // Starts true and turns false only when the text matches none of the three labels.
        boolean actionHandled = true;

        new XposedLogger("XNotifications").debug("NotificationsActionsExtender.onViewAction - " + text);

        // mute items
        Intent intent;
        if (text.equalsIgnoreCase(loc.localize("Mute notifications"))) {
            showMuteOptions(headsUpView, notification, Snooze.SnoozeAction.Mute, loc);

        } else if (text.equalsIgnoreCase(loc.localize("Unmute notifications"))) {
            // unmute the app
            intent = PackageActionReceiver.createTemporaryIntent(headsUpView.getContext(), notification.getPackageName(), Snooze.SnoozeAction.Mute);
            // Unmute sends the temporary-intent form for the Mute action and shows no duration
            // list.
            headsUpView.getContext().sendBroadcast(intent);


            // hide items
        } else if (text.equalsIgnoreCase(loc.localize("Hide notifications"))) {
            showMuteOptions(headsUpView, notification, Snooze.SnoozeAction.Hide, loc);

        } else {
            actionHandled = false;
        }

        return actionHandled;
    }
}
