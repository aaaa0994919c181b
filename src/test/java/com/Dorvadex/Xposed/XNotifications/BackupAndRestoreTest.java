/*
 * Round-trips AppSettings through NotificationHelper.backupSettings and restoreSettings. One
 * backup file is written, then every saved value is changed and restored under each flag. The
 * third argument brings back the notification rules only, the fourth the other settings only.
 * Restore keeps only packages installed on the device, so an absent package drops out of the icon
 * blacklist. A missing file makes restore return false. A rule whose filter type can't be read is
 * skipped while the others come back.
 */
package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.ClearableMode;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreTest {
    private static final String SELF = "com.Dorvadex.Xposed.XNotifications";
    private static final String OTHER = "com.example.installed";

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static NotificationRule rule(String name) {
        // Every rule targets OTHER, the package installed below, and pins its notification.
        NotificationRule rule = new NotificationRule();
        rule.setName(name);
        rule.getPackageFilter().setPackage(OTHER);
        rule.getPersistencyAction().setPersistency(ClearableMode.Pin);
        return rule;
    }

    @Test
    public void restoreBringsBackRulesAndSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Restore keeps only packages installed on the device.
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER;
        // The package name is set on both the PackageInfo and its ApplicationInfo.
        shadowOf(context.getPackageManager()).installPackage(info);

        AppSettings settings = AppSettings.getSettings(context);
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(rule("first"), rule("second"))));
        settings.setQuietHoursEnabled(true);
        settings.setNotificationsIconsScope(AppScope.ExcludeBlackList);
        settings.setNotificationsIconsWhiteList(list(SELF));
        // "com.example.absent" is never installed, so restore leaves it out of the blacklist.
        settings.setNotificationsIconsBlackList(list(OTHER, "com.example.absent"));

        File folder = new File(context.getFilesDir(), "backups");
        folder.mkdirs();
        assertTrue(NotificationHelper.backupSettings(context, folder.getAbsolutePath()));
        File[] files = folder.listFiles();
        // Exactly one file is expected; its name isn't pinned, so it is found by listing the
        // folder.
        assertEquals(1, files.length);
        String backup = files[0].getAbsolutePath();

        // Every saved value is changed, so each restore below is visible in what it brings back.
        settings.setNotificationRules(new ArrayList<>(Arrays.asList(rule("changed"))));
        settings.setQuietHoursEnabled(false);
        settings.setNotificationsIconsScope(AppScope.IncludeAllApplications);
        settings.setNotificationsIconsWhiteList(list());
        settings.setNotificationsIconsBlackList(list());

        // Rules only: the settings stay as changed.
        assertTrue(NotificationHelper.restoreSettings(context, backup, true, false));
        assertEquals(Arrays.asList("first", "second"), names(settings.getNotificationRules()));
        assertFalse(settings.isQuietHoursEnabled());

        settings.setNotificationRules(new ArrayList<>(Arrays.asList(rule("changed"))));
        // Settings only: the rule list stays "changed" while quiet hours, scope and both lists
        // come back.
        assertTrue(NotificationHelper.restoreSettings(context, backup, false, true));
        assertEquals(Arrays.asList("changed"), names(settings.getNotificationRules()));
        assertTrue(settings.isQuietHoursEnabled());
        assertEquals(AppScope.ExcludeBlackList, settings.getNotificationsIconsScope());
        assertEquals(list(SELF), settings.getNotificationsIconsWhiteList());
        // The blacklist held OTHER and the absent package; only OTHER comes back.
        assertEquals(list(OTHER), settings.getNotificationsIconsBlackList());

        // A path with no file returns false.
        assertFalse(NotificationHelper.restoreSettings(context, backup + ".missing", true, true));

        // A backed-up rule that can't be read is left out; the others are restored.
        JSONObject json = new JSONObject(FileUtils.readFile(new File(backup)));
        // Copied through toString, so editing the copy leaves the first rule in the array
        // unchanged.
        JSONObject unknown = new JSONObject(json.getJSONArray("notifications_rules").getJSONObject(0).toString());
        // The copy gets a filter type that restore can't read.
        unknown.put("filters", new JSONArray("[{\"filter_type\":\"LaterFilter\",\"filter_data\":\"x\"}]"));
        json.getJSONArray("notifications_rules").put(unknown);
        FileUtils.writeFile(backup, json.toString());
        // The return value isn't checked here; only which rules come back.
        NotificationHelper.restoreSettings(context, backup, true, false);
        // The file now holds three rules. Restore replaces "changed" with the two readable ones
        // and leaves out the third.
        assertEquals(Arrays.asList("first", "second"), names(settings.getNotificationRules()));
    }

    private static ArrayList<String> names(ArrayList<NotificationRule> rules) {
        ArrayList<String> names = new ArrayList<>();
        for (NotificationRule r : rules) names.add(r.getName());
        return names;
    }
}
