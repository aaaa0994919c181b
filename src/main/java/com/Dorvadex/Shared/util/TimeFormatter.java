/*
 * Formats times for display following the device's 12- or 24-hour setting, through one shared
 * instance. The constructor registers an observer on system settings, so the pattern cached by
 * updatePattern is refreshed on any change, and formatTime builds a fresh SimpleDateFormat from that
 * pattern on each call. formatWithWeekday and formatRelativeDate read the format from whatever
 * context was last passed to getInstance.
 */
package com.Dorvadex.Shared.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.Dorvadex.Shared.ResourceIds.StringIds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * functionality related to formatting time according to device preferences
 * 
 * 
 */
public class TimeFormatter {
    private static TimeFormatter instance=null;
    private static Context context;
    
    private String pattern;
    private SettingsObserver settingsObserver;
    
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
          // new Handler() binds to the looper of the thread that first calls getInstance, so that
          // thread needs a looper, and onChange runs on it.
          super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
          updatePattern();
        }
    }

    private TimeFormatter() {
        registerSettingsObserver();
    }
    
    public static TimeFormatter getInstance(Context newContext) {
        // Replaces the static context on every call, while the observer stays registered on the
        // content resolver of the context used at first creation.
        context = newContext;
        if (instance == null) {
          instance = new TimeFormatter();
        }
        return instance;
    }

    private void registerSettingsObserver() {
        settingsObserver = new SettingsObserver();
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
        
        updatePattern();
    }

    private boolean is24HourFormat() {
        return DateFormat.is24HourFormat(context);
    }

    private void updatePattern() {
         // For quarter past nine in the evening, "H:mm" gives 21:15 and "h:mm aa" gives 9:15 PM in
         // an English locale.
         this.pattern = is24HourFormat() ? "H:mm" : "h:mm aa";
    }
    
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * formats a date using the time format preference of the device
     * @param date to format
     * @return formatted date
     */
    public String formatTime(Date date) {
        return new SimpleDateFormat(this.getPattern()).format(date);
    }   
    
    /**
     * format a time including the weekday name
     * @param date to format
     * @return formatted date
     */
    public String formatWithWeekday(Date date) {
        String timePart = " " + DateFormat.getTimeFormat(context).format(date);
        // The short weekday name, then the time as the device formats it, e.g. "Tue 21:15" or
        // "Tue 9:15 PM".
        return new SimpleDateFormat("E").format(date) + timePart;
    }
    
    /**
     * format date according to Today, Yesterday, or the date (if the date is older)
     * @param date to format
     * @return formatted date
     */
    public String formatRelativeDate(Date date) {
        String timePart = ", " + DateFormat.getTimeFormat(context).format(date);
        Calendar dateCalendar = Calendar.getInstance(); dateCalendar.setTime(date);
        Calendar now = Calendar.getInstance();
        // the day before now, also across month and year boundaries
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String shortDate = DateFormat.getDateFormat(context).format(date);
        // Today needs year, month and day of month to match; yesterday compares year and day of
        // year, so on the first day of a year an entry from the previous year's last day still
        // counts. Any other date, including one after today, falls back to the locale's short
        // date.
        if (now.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR) && 
                 now.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH) &&
                  now.get(Calendar.DATE) == dateCalendar.get(Calendar.DATE)) {
                return context.getString(StringIds.today) + timePart;
        } else if (yesterday.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR) && 
                yesterday.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(StringIds.yesterday) + timePart;
        } else {
            return shortDate + timePart;
        }        
    }    
}
