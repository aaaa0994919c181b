package com.Dorvadex.Xposed.XNotifications.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Dorvadex.Shared.licensing.LicenseCallback;
import com.Dorvadex.Shared.licensing.LicenseManager;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import java.util.Date;

/**
 * Keeps the licence verification result that the hooks read (1 valid, 0 trial, 2 invalid, grace
 * period or error) and checks the licence again once a day.
 */
public class PeriodicLVReceiver extends BroadcastReceiver {
    private static final long PERIOD = AlarmManager.INTERVAL_DAY;

    /**
     * Stores the result and its date, and arms the next check; the alarm replaces any earlier one.
     */
    public static void setLv(Context context, int state) {
        AppSettings settings = AppSettings.getSettings(context);
        settings.setLastLVResult(state);
        settings.setLastLVDate(new Date());

        PendingIntent next = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PeriodicLVReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + PERIOD, next);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        LicenseManager.getInstance().checkLicense(context, new LicenseCallback() {
            @Override
            public void onValid() {
                setLv(context, 1);
            }

            @Override
            public void onInvalid() {
                setLv(context, 2);
            }

            @Override
            public void onTrial() {
                setLv(context, 0);
            }

            @Override
            public void onGracePeriod() {
                setLv(context, 2);
            }

            @Override
            public void onError() {
                setLv(context, 2);
            }
        }, false);
    }
}
