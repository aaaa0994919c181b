package com.Dorvadex.Xposed.XNotifications.Service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AlertMode;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Applies the mute and hide choices of the notification long-press menu, which runs in SystemUI,
 * to the module's settings. A snooze lasts until its time or the next boot; "Always" becomes a
 * rule for the package, which lasts until the user removes it.
 */
public class PackageActionReceiver extends BroadcastReceiver {
    private static final String ACTION_SNOOZE = "com.Dorvadex.Xposed.XNotifications.PACKAGE_SNOOZE";
    private static final String ACTION_REMOVE = "com.Dorvadex.Xposed.XNotifications.PACKAGE_REMOVE_SNOOZE";
    private static final String ACTION_PERMANENT = "com.Dorvadex.Xposed.XNotifications.PACKAGE_PERMANENT";
    private static final String EXTRA_SNOOZE = "Snooze";
    private static final String EXTRA_PACKAGE = "Package";
    private static final String EXTRA_ACTION = "SnoozeAction";

    /**
     * The sender's context belongs to SystemUI, so the receiver is named by its full component.
     */
    private static Intent createIntent(String action) {
        return new Intent(action).setComponent(new ComponentName("com.Dorvadex.Xposed.XNotifications",
                PackageActionReceiver.class.getName()));
    }

    public static Intent createActionIntent(Context context, Snooze snooze) {
        return createIntent(ACTION_SNOOZE).putExtra(EXTRA_SNOOZE, snooze.toJsonString());
    }

    public static Intent createTemporaryIntent(Context context, String packageName, Snooze.SnoozeAction action) {
        return createIntent(ACTION_REMOVE).putExtra(EXTRA_PACKAGE, packageName).putExtra(EXTRA_ACTION, action.name());
    }

    public static Intent createPermanentIntent(Context context, String packageName, Snooze.SnoozeAction action) {
        return createIntent(ACTION_PERMANENT).putExtra(EXTRA_PACKAGE, packageName).putExtra(EXTRA_ACTION, action.name());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.getSettings(context);
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            Snooze snooze = Snooze.fromJsonString(intent.getStringExtra(EXTRA_SNOOZE));
            ArrayList<Snooze> snoozes = removeSnoozes(settings, snooze.getPackageName(), snooze.getAction());
            snoozes.add(snooze);
            settings.setPackagesActions(snoozes);
        } else if (ACTION_REMOVE.equals(intent.getAction())) {
            settings.setPackagesActions(removeSnoozes(settings, intent.getStringExtra(EXTRA_PACKAGE),
                    Snooze.SnoozeAction.valueOf(intent.getStringExtra(EXTRA_ACTION))));
        } else if (ACTION_PERMANENT.equals(intent.getAction())) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE);
            NotificationRule rule = new NotificationRule();
            rule.setName(ShareUtils.getAppLabel(context, packageName));
            rule.getPackageFilter().setPackage(packageName);
            if (Snooze.SnoozeAction.valueOf(intent.getStringExtra(EXTRA_ACTION)) == Snooze.SnoozeAction.Hide) {
                rule.getVisibilityAction().setVisibility(VisibilityMode.Hide);
            } else {
                rule.getAlertAction().setAction(AlertMode.Mute);
            }
            ArrayList<NotificationRule> rules = settings.getNotificationRules();
            rules.add(rule);
            settings.setNotificationRules(rules);
        } else {
            return;
        }
        NotificationHelper.sendSettingsBroadcast(context, "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
    }

    /**
     * The stored snoozes without the package's entries of that kind.
     */
    private static ArrayList<Snooze> removeSnoozes(AppSettings settings, String packageName, Snooze.SnoozeAction action) {
        ArrayList<Snooze> snoozes = settings.getPackagesActions();
        for (Iterator<Snooze> iterator = snoozes.iterator(); iterator.hasNext(); ) {
            Snooze snooze = iterator.next();
            if (snooze.getPackageName().equalsIgnoreCase(packageName) && snooze.getAction() == action) {
                iterator.remove();
            }
        }
        return snoozes;
    }
}
