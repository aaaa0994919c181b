/*
 * Runs LicenseManager's check through its five callbacks. It follows the result into the stored
 * last-validation value, where trial is 0, valid is 1, and invalid, grace and error are 2, and
 * into whether NotificationHelper reports the module enabled. The first-run time is held both in a
 * marker file on external storage and in AppSettings. firstRunDaysAgo rewrites both, so a test can
 * move past the trial. One test installs a package with the key app's name and still expects
 * invalid. Another fires the periodic alarm and checks that it stores the new result and still
 * leaves a single alarm.
 */
package com.Dorvadex.Shared.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.Service.PeriodicLVReceiver;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * One day in milliseconds, as a long.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The check as the home screen runs it, with its mapping to the stored state. */
    private String check() {
        final List<String> results = new ArrayList<>();
        // Each callback records its name and stores the value the home screen stores for that
        // outcome.
        LicenseManager.getInstance().checkLicense(context, new LicenseCallback() {
            public void onValid() { results.add("valid"); PeriodicLVReceiver.setLv(context, 1); }
            public void onInvalid() { results.add("invalid"); PeriodicLVReceiver.setLv(context, 2); }
            public void onTrial() { results.add("trial"); PeriodicLVReceiver.setLv(context, 0); }
            public void onGracePeriod() { results.add("grace"); PeriodicLVReceiver.setLv(context, 2); }
            public void onError() { results.add("error"); PeriodicLVReceiver.setLv(context, 2); }
        }, false);
        // Exactly one callback must fire per check; none, or several, fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private FeatureStatus status() {
        return LicenseManager.getInstance().getFeature("Full Version").getStatus();
    }

    /** Moves the first run, as the marker file and the hooks' copy of it hold it, into the past. */
    private void firstRunDaysAgo(int days) throws Exception {
        // days is an int but DAY is a long, so the product is a long. 30 days is 2,592,000,000 ms,
        // which would overflow an int.
        long firstRun = System.currentTimeMillis() - days * DAY;
        // The marker file holds the first-run time as decimal milliseconds.
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "Android/data/xn1207.dat"));
        writer.write(Long.toString(firstRun));
        writer.close();
        // Kept equal to the file, so both sources give the same first-run time.
        AppSettings.getSettings(context).setFIDT(new Date(firstRun));
    }

    @Test
    public void firstDaysAreTrial() {
        // Neither copy has been moved back, so the check falls in the trial.
        assertEquals("trial", check());
        assertEquals(FeatureStatus.InTrialPeriod, status());
        // The trial stores 0, and the copy read through getXposedReadonlySettings shows it.
        assertEquals(0, AppSettings.getXposedReadonlySettings().getLastLVResult());
        assertTrue(NotificationHelper.isModuleEnabled(context));
    }

    @Test
    public void afterTheTrialTheLicenceIsInvalidAndTheHooksStop() throws Exception {
        // Eleven days back is past the trial.
        firstRunDaysAgo(11);

        assertEquals("invalid", check());
        assertEquals(FeatureStatus.TrialExpired, status());
        assertEquals(2, AppSettings.getXposedReadonlySettings().getLastLVResult());
        // A stored 2 turns the module off as isModuleEnabled sees it.
        assertFalse(NotificationHelper.isModuleEnabled(context));
    }

    @Test
    public void anInstalledKeyAppIsRefusedByTheServer() throws Exception {
        PackageInfo keyApp = new PackageInfo();
        // A package with the key app's name. With the trial over, the check still ends invalid
        // with status TrialExpired.
        keyApp.packageName = "com.Dorvadex.Xposed.XNotifications.License";
        shadowOf(context.getPackageManager()).installPackage(keyApp);
        firstRunDaysAgo(30);

        assertEquals("invalid", check());
        assertEquals(FeatureStatus.TrialExpired, status());
        assertFalse(NotificationHelper.isModuleEnabled(context));
    }

    @Test
    public void theAlarmChecksAgainAndStoresTheResult() throws Exception {
        // Storing a result arms the periodic alarm, as the count of one shows.
        PeriodicLVReceiver.setLv(context, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        firstRunDaysAgo(11);

        // Fires the alarm's PendingIntent. Its receiver runs on the main looper, hence the idle
        // that follows.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored result goes from 1 to 2, because the first run is now 11 days back.
        assertEquals(2, AppSettings.getSettings(context).getLastLVResult());
        // Still one alarm, so the receiver did not leave a second one armed.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
