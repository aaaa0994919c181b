/*
 * Holds one scheduled task and drives its alarm. schedule turns the due date into a delay from now
 * and arms an AlarmManager wake-up alarm whose PendingIntent starts ScheduledTaskIntentHandler
 * with the task's ID, tag and postpone count; unschedule builds a matching PendingIntent and
 * cancels it. Both PendingIntents are keyed by requestCode, so the same code must be set before
 * either call. broadcast sends the same extras under the task's own action string, and stateToInt
 * and intToState give the integer form of TaskState stored in the database.
 */
package com.Dorvadex.Shared.Schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.DateUtils;

import java.util.Date;

public class SchedulerTask
{
    private long taskId;
    private String name;
    private String tag;
    private String broadcastName;
    private Date dueDate;
    private TaskState state = TaskState.Idle;
    private int postponesCount = 0;
    /**
     * Row key from SchedulerDbHelper. PendingIntent matching ignores extras, so two tasks with the
     * same request code would share one alarm.
     */
    private long requestCode;
    private boolean autoSetOnBoot;

    private TaggedLogger log = new TaggedLogger(getClass(), "Schedule");

    public SchedulerTask(String tag, long taskId, String name, String broadcastName, Date dueDate, boolean autoSetOnBoot)
    {
        this.taskId = taskId;
        this.tag = tag;
        this.name = name;
        this.broadcastName = broadcastName;
        this.dueDate = dueDate;
        this.autoSetOnBoot = autoSetOnBoot;
    }

    private PendingIntent createPendingIntent(boolean forCancel)
    {
        Intent intent = new Intent(SharedApplication.getAppContext(), ScheduledTaskIntentHandler.class);
        addExtras(intent);

        // Cancelling uses FLAG_CANCEL_CURRENT, which drops any existing matching PendingIntent
        // before making a new one; setting uses FLAG_UPDATE_CURRENT, which keeps an existing one
        // and gives it the fresh extras.
        int flags = forCancel? PendingIntent.FLAG_CANCEL_CURRENT: PendingIntent.FLAG_UPDATE_CURRENT;
        // The cast keeps only the low 32 bits of the row key; small keys such as 5 pass through
        // unchanged.
        return PendingIntent.getService(SharedApplication.getAppContext(), (int) requestCode, intent, flags);
    }

    private void addExtras(Intent intent)
    {
        intent.putExtra("taskID", getTaskId());
        intent.putExtra("taskTAG", getTag());
        intent.putExtra("taskPostponesCount", getPostponesCount());

        // Restricts the intent, including the broadcast built from it, to this app's package.
        intent.setPackage(SharedApplication.getAppContext().getPackageName());
    }

    /**
     * Codes 0 to 3 are what the database stores, so changing them would misread rows that already
     * exist.
     */
    public static int stateToInt(TaskState state)
    {
        switch (state)
        {
            case Active:
                return 1;
            case Snoozed:
                return 2;
            case PendingLaunch:
                return 3;
            default:
                return 0; // Idle
        }
    }

    public static TaskState intToState(int nState)
    {
        switch (nState)
        {
            case 1:
                return TaskState.Active;
            case 2:
                return TaskState.Snoozed;
            case 3:
                return TaskState.PendingLaunch;
            default:
                return TaskState.Idle;
        }
    }

    /**
     * Delays of -250 ms or less are refused with a warning and no alarm; delays from -249 to -1 ms
     * count as only slightly late and fire after 10 ms. For example, -100 becomes 10, -300 is
     * dropped and 0 is armed as it is.
     */
    private void scheduleAlarm(long millis)
    {
        if(millis<=-250L)
        {
            log.warning("Task [" + getTag() + ", " + getName() + "] with ID " + getTaskId() + " requested to set invalid millis: " + millis);
            return;
        }
        else if(millis<0 && millis>=-250L)
        {
            log.warning("Task [" + getTag() + ", " + getName() + "] with ID " + getTaskId() + " requested to set millis within tolerance range: " + millis + ", adjusting to 10 millis");
            millis = 10; // Schedule as soon as possible
        }

        log.debug("Task [" + getTag() + ", " + getName() + "] with ID " + getTaskId() + " will be set to: " + DateUtils.formatTimestamp(new Date(System.currentTimeMillis() + millis)));
        PendingIntent pi = createSetIntent();
        AlarmManager am = (AlarmManager) SharedApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
        // so changing the wall clock after arming does not move the alarm.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, pi);
    }

    private PendingIntent createCancelIntent()
    {
        return createPendingIntent(true);
    }

    private PendingIntent createSetIntent()
    {
        return createPendingIntent(false);
    }

    public void setPostponesCount(int postponesCount)
    {
        this.postponesCount = postponesCount;
    }

    public void setRequestCode(long requestCode)
    {
        this.requestCode = requestCode;
    }

    public void setState(TaskState state)
    {
        this.state = state;
    }

    public boolean isAutoSetOnBoot()
    {
        return autoSetOnBoot;
    }

    public long getTaskId()
    {
        return taskId;
    }

    public String getName()
    {
        return name;
    }

    public String getTag()
    {
        return tag;
    }

    public String getBroadcastName()
    {
        return broadcastName;
    }

    public Date getDueDate()
    {
        return dueDate;
    }

    public TaskState getState()
    {
        return state;
    }

    public int getPostponesCount()
    {
        return postponesCount;
    }

    public void incrementPostpones()
    {
        setPostponesCount(getPostponesCount() + 1);
    }

    // needs taskId and when to be set
    public void schedule()
    {
        Date now = new Date();

        // This only logs a warning; scheduling still goes ahead.
        if(DateUtils.diffMillis(getDueDate(), now) <=0)
        {
            log.warning("SchedulerTask.set, when: " + DateUtils.formatTimestamp(dueDate) + ", now: " + DateUtils.formatTimestamp(now));
        }

        // Reads the clock a second time, a few milliseconds after the check above; scheduleAlarm
        // decides from this delay whether to arm, adjust or drop the alarm.
        long millis = DateUtils.diffMillis(getDueDate(), (new Date()));
        scheduleAlarm(millis);

    }

    public void unschedule()
    {
        log.debug("Task [" + getTag() + ", " + getName() + "] with ID " + getTaskId() + " will unset");
        // Cancelling works only if this PendingIntent matches the one that was armed: same request
        // code and same target service.
        PendingIntent pi = createCancelIntent();
        AlarmManager manager = (AlarmManager) SharedApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pi);
    }

    public void broadcast()
    {
        log.debug("Task [" + getTag() + ", " + getName() + "] with ID " + getTaskId() + " will broadcast");
        // Uses the task's broadcast name as the action and carries the same extras as the alarm
        // intent.
        Intent intent = new Intent(getBroadcastName());
        addExtras(intent);
        SharedApplication.getAppContext().sendBroadcast(intent);
    }

    public enum TaskState
    {
        Idle, Active, Snoozed, PendingLaunch
    }

    @Override
    public String toString()
    {
        return "SchedulerTask{" +
                "_taskID=" + taskId +
                ", _tag=" + tag +
                ", _name='" + name + '\'' +
                ", _broadcastName='" + broadcastName + '\'' +
                ", _when=" + dueDate +
                ", _taskState=" + state +
                ", _postponesCount=" + postponesCount +
                '}';
    }
}
