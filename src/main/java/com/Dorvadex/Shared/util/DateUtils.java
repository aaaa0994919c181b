/*
 * Static helpers for comparing, shifting and truncating java.util.Date values in the default time
 * zone. diffMillis is the core: isAfter, isBefore, isNotAfterNow and daysFromNow all derive from
 * the signed difference it returns, and daysAgo negates daysFromNow. The helpers based on now
 * first cut the current time to the start of its minute.
 */
package com.Dorvadex.Shared.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * date utilities
 * 
 * 
 */
public class DateUtils {

    /**
     * get difference in milli seconds between two dates
     * @param date1
     * @param date2
     * @return date1 minus date2 in milli seconds
     */
    public static long diffMillis(Date date1, Date date2){  
        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTime(date1);
        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTime(date2);
        // Equal to date1.getTime() minus date2.getTime(); both calendars hold absolute instants,
        // so the time zone does not affect the result.
        return calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
    }
    
    public static Date addMillis(Date date, long milliSeconds) {
        // A zero shift returns the very same Date object, while any other shift returns a new
        // Date.
        if (milliSeconds != 0) {
            GregorianCalendar calendar1 = new GregorianCalendar();
            calendar1.setTime(date);
            GregorianCalendar calendar2 = new GregorianCalendar();
            calendar2.setTimeInMillis(calendar1.getTimeInMillis() + milliSeconds);
            return calendar2.getTime(); 
        } else {
            return date;
        }
    }
    
    /**
     * returns true if date is not after the current minute
     * @param date
     * @return true if date is not after the current minute
     */
    public static boolean isNotAfterNow(Date date){
        Calendar now = Calendar.getInstance();
        // Because now is cut to the start of the minute, a date later in that same minute counts
        // as after: at 10:30:45, a date of 10:30:10 gives +10,000 ms and returns false, while
        // 10:30:00 gives 0 and returns true.
        now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        
        long diff = diffMillis(date, now.getTime());
        
        return diff <= 0;
    }
    
    /**
     * returns positive number if the date is in the future and negative if its in the past
     * @param date
     * @return positive number if the date is in the future and negative if its in the past
     */
    public static long daysFromNow(Date date){
        final long MILLI_PER_DAY = 1000 * 60 * 60 * 24;
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        
        // Math.round rounds halves up, so 36 hours after the start of the current minute is 1.5
        // days and gives 2, while 36 hours before it is -1.5 and gives -1; daysAgo then returns 1
        // for that past date.
        return Math.round(((double)diffMillis(date, now.getTime())) / ((double)MILLI_PER_DAY));
    }       
    
    public static boolean isAfter(Date date1, Date date2){
        long diffMill = diffMillis(date1, date2);  
        return diffMill > 0;
    }     
    
    /**
     * returns positive number if the date is in the past and negative if its in the future
     * @param date
     * @return positive number if the date is in the past and negative if its in the future
     */
    public static long daysAgo(Date date){
        return -1 * daysFromNow(date);
    }    
    
    public static boolean isBefore(Date date1, Date date2){
        long diffMill = diffMillis(date1, date2);  
        return diffMill < 0;
    }    
    
    public static Date startOfDay(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Truncation uses the default time zone, so the same instant can map to a different
        // midnight on a device in another zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    public static Date startOfHour(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    
    public static String formatTimestamp(Date date) {
        // Day first, then month and year, with a 24-hour clock and milliseconds, in the default
        // time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(date);
    }
}
