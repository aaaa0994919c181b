/*
 * Receives the service start from a task's alarm, reads the task ID and tag extras that
 * SchedulerTask put on the intent, and passes a valid pair to the SchedulerDbHelper singleton,
 * which marks the task Active and sends its broadcast.
 */
package com.Dorvadex.Shared.Schedule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Dorvadex.Shared.logging.TaggedLogger;

public class ScheduledTaskIntentHandler extends Service
{
    private TaggedLogger log = new TaggedLogger(getClass(), "Schedule");

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String tag = intent.getStringExtra("taskTAG");
        // -1 is returned when the extra is absent, and it is the marker for "no ID" checked below.
        long id = intent.getLongExtra("taskID", -1);

        if(id==-1)
        {
            log.warning("ScheduledTaskIntentHandler.onStartCommand Got -1 for task id from intent");
        }
        else
        {
            if(tag==null || tag.equals(""))
            {
                log.warning("ScheduledTaskIntentHandler.onStartCommand Got null for task tag from intent");
            }
            else
            {
                log.debug("ScheduledTaskIntentHandler.onStartCommand Got id " + id + " and tag '" + tag + "' from intent");
                SchedulerDbHelper.getInstance().handleTask(tag, id);
            }
        }

        // The task is handled; the service stops unless a later start is still pending.
        stopSelf(startId);
        // Not sticky: if the process is killed, the system does not restart the service without a
        // new start request.
        return Service.START_NOT_STICKY;
    }
}
