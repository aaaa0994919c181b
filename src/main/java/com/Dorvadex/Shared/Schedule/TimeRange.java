/*
 * Start and end Dates used to pick tasks by due date; each preset sets the end by adding a fixed
 * span to the start.
 */
package com.Dorvadex.Shared.Schedule;

import com.Dorvadex.Shared.util.DateUtils;

import java.util.Date;
import java.util.GregorianCalendar;

public class TimeRange
{
    private Date start;
    private Date end;

    private TimeRange(Date start, Date end)
    {
        setStart(start);
        setEnd(end);
    }

    public static TimeRange presetFromNow(RangePreset preset)
    {
        return createRange(new Date(), preset);
    }

    public static TimeRange createRange(Date from, RangePreset preset)
    {
        switch (preset)
        {
            case OneHour:
                // 3600000 ms is one hour; the other presets use 2, 12 and 24 hours.
                return new TimeRange(from, DateUtils.addMillis(from, 3600000L));
            case TwoHours:
                return new TimeRange(from, DateUtils.addMillis(from, 7200000L));
            case TwelveHours:
                return new TimeRange(from, DateUtils.addMillis(from, 43200000L));
            case TwentyFourHours:
                return new TimeRange(from, DateUtils.addMillis(from, 86400000L));
            case FromNowTillForever:
                // Ignores from and starts at the current moment; Long.MAX_VALUE gives the latest
                // possible Date, leaving the end open.
                return new TimeRange(new Date(), new Date(Long.MAX_VALUE));
            default:
                {
                    // GregorianCalendar months are zero-based, so this start is 1 February 1970 in
                    // local time.
                    GregorianCalendar cal = new GregorianCalendar(1970, 1, 1);
                    return new TimeRange(cal.getTime(), new Date(Long.MAX_VALUE));
                }
        }
    }

    public Date getStart()
    {
        return start;
    }

    public void setStart(Date start)
    {
        this.start = start;
    }

    public Date getEnd()
    {
        return end;
    }

    public void setEnd(Date end)
    {
        this.end = end;
    }

    public enum RangePreset
    {
        OneHour, TwoHours, TwelveHours, TwentyFourHours, FromNowTillForever, Unbound
    }
}
