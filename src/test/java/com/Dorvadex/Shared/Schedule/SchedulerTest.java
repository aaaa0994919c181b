/*
 * Runs the scheduler's round trip through the Android alarm service under Robolectric. Scheduling
 * a task arms an ELAPSED_REALTIME_WAKEUP alarm whose PendingIntent starts
 * ScheduledTaskIntentHandler. That service marks the task Active and broadcasts the task's action
 * with its id and tag. A BOOT_COMPLETED broadcast then arms the due task again. The second test
 * schedules the same tag and id twice and checks that one alarm stays, moved to the new time.
 * SchedulerDbHelper is reached through its shared instance, and only the first test clears its
 * tasks first.
 */
package com.Dorvadex.Shared.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private static final String BROADCAST = "com.example.TASK_DUE";

    /**
     * Scans the recorded broadcasts from newest to oldest, so the latest one with the action wins.
     * Returns null when none matches.
     */
    private static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void alarmRunsTaskAndBootRearmsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        SchedulerDbHelper scheduler = SchedulerDbHelper.getInstance();
        // Clears earlier tasks so they add no alarms and no due tasks to the counts below.
        scheduler.clearTasks();

        scheduler.scheduleTask(new SchedulerTask("snooze", 7, "Unsnooze", BROADCAST, new Date(System.currentTimeMillis() + 60 * 60 * 1000), true));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // getSavedIntent gives back the intent inside the PendingIntent, which is replayed below
        // to start the service.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(ScheduledTaskIntentHandler.class.getName(), fired.getComponent().getClassName());

        // The alarm starts the service, which marks the task Active and sends its broadcast.
        Robolectric.buildService(ScheduledTaskIntentHandler.class, fired).create().startCommand(0, 1);
        assertEquals(SchedulerTask.TaskState.Active, scheduler.getTask("snooze", 7).getState());
        Intent due = lastBroadcast(app, BROADCAST);
        assertNotNull(due);
        // The -1 default makes a missing extra fail instead of matching by chance.
        assertEquals(7, due.getLongExtra("taskID", -1));
        assertEquals("snooze", due.getStringExtra("taskTAG"));

        // After a reboot the alarms are gone; the boot receiver arms the due task again.
        alarmManager.cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so the boot broadcast is only handled once the looper
        // is idled.
        ShadowLooper.idleMainLooper();
        ScheduledAlarm rearmed = alarms.peekNextScheduledAlarm();
        assertNotNull(rearmed);
        assertEquals(ScheduledTaskIntentHandler.class.getName(), shadowOf(rearmed.operation).getSavedIntent().getComponent().getClassName());
        // Still one due task: re-arming at boot added no second one.
        assertEquals(1, scheduler.getDueTasks().size());
    }

    @Test
    public void aRescheduledTaskKeepsOneAlarmAtItsNewTime() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        SchedulerDbHelper scheduler = SchedulerDbHelper.getInstance();
        long now = System.currentTimeMillis();
        scheduler.scheduleTask(new SchedulerTask("snooze", 7, "Unsnooze", BROADCAST, new Date(now + 60 * 60 * 1000), false));
        // Alarm time of the first schedule, the base for the difference below.
        long firstAt = alarms.peekNextScheduledAlarm().triggerAtTime;

        // Same tag and id, two hours later than the first.
        scheduler.scheduleTask(new SchedulerTask("snooze", 7, "Unsnooze", BROADCAST, new Date(now + 3 * 60 * 60 * 1000), false));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // One alarm, moved by 2 × 3,600,000 = 7,200,000 ms. The 1000 ms delta allows for each
        // alarm time being worked out when its call runs.
        assertEquals(2 * 60 * 60 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime - firstAt, 1000);
    }
}
