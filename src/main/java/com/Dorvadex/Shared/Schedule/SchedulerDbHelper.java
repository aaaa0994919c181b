/*
 * Keeps scheduled tasks in one SQLite table and keeps AlarmManager alarms in step with it.
 * scheduleTask first cancels any alarm and row with the same ID and tag, inserts a fresh row, and
 * uses that row's generated key as the task's request code before arming the alarm. When the alarm
 * fires, handleTask reloads the row by ID and tag, marks it Active and sends the task's broadcast.
 * loadDueTasks rebuilds the table from tasks due from now on and re-arms those flagged for boot.
 * Every query goes through TaskCursorReader, which turns rows back into SchedulerTask objects.
 */
package com.Dorvadex.Shared.Schedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.database.AbstractCursorTable;
import com.Dorvadex.Shared.database.Column;
import com.Dorvadex.Shared.database.SchemaTypes;
import com.Dorvadex.Shared.database.Table;
import com.Dorvadex.Shared.database.TableUtils;
import com.Dorvadex.Shared.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.Date;

public class SchedulerDbHelper extends SQLiteOpenHelper
{
    private TaggedLogger log = new TaggedLogger(getClass(), "Schedule");
    /**
     * Process-wide single helper, created lazily by getInstance.
     */
    private static SchedulerDbHelper instance = null;

    public static SchedulerDbHelper getInstance()
    {
        // Locking on the class makes sure only one helper is created even when several threads
        // make the first call at once.
        synchronized(SchedulerDbHelper.class)
        {
            if(instance==null)
            {
                instance = new SchedulerDbHelper();
            }
            return instance;
        }
    }

    public SchedulerDbHelper()
    {
        // Opens the database named SchedulerDB at schema version 1 with SharedApplication's static
        // context; onCreate builds the table the first time the file is created.
        super(SharedApplication.getAppContext(), "SchedulerDB", null, 1);
    }

    /**
     * Both callers pass a full SELECT statement here, not just a WHERE clause; TableUtils.queryAll
     * feeds each row to the reader, which collects the mapped tasks.
     */
    private ArrayList<SchedulerTask> querySql(String sqlWhere)
    {
        TaskCursorReader reader = new TaskCursorReader();
        TableUtils.queryAll(getReadableDatabase(), sqlWhere, reader);
        return reader.getRows();
    }

    /**
     * Writes the new state code into the row matched by task ID and tag. Whether the postpone
     * count is raised depends on the state the in-memory task holds before this call, not on
     * newState: a task loaded as Snoozed gets its count raised by one, both in memory and in the
     * row.
     */
    private void updateTaskState(SchedulerTask task, SchedulerTask.TaskState newState)
    {
        ContentValues values = new ContentValues();
        values.put(DB_COLUMN_TASK_STATE_COUNT, SchedulerTask.stateToInt(newState));
        if(task.getState()== SchedulerTask.TaskState.Snoozed)
        {
            task.incrementPostpones();
            values.put(DB_COLUMN_TASK_POSTPONES_COUNT, task.getPostponesCount());
        }
        // sqlEscapeString quotes and escapes the tag; String.valueOf turns a null tag into the
        // text "null", so such a task matches only rows stored with that text.
        getWritableDatabase().update(DB_TABLE_ACTIVE_SCHEDULER_TASKS, values, DB_COLUMN_TASK_ID + "=" + task.getTaskId() + " AND " + DB_COLUMN_TASK_TAG + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(task.getTag())), null);
    }

    private ArrayList<SchedulerTask> queryTasksInRange(String tag, TimeRange range)
    {
        String sqlWhere = "SELECT * FROM " + DB_TABLE_ACTIVE_SCHEDULER_TASKS;
        // An empty tag means no tag filter, which is how getDueTasks asks for tasks of every tag;
        // a null tag throws here.
        if(tag.equals(""))
        {
            // Due dates are stored as epoch milliseconds, so the range is compared as two longs,
            // and BETWEEN includes both ends.
            sqlWhere += " WHERE " + DB_COLUMN_TASK_DUE_DATE + " BETWEEN " + range.getStart().getTime() + " AND " + range.getEnd().getTime();
        }
        else
        {
            sqlWhere += " WHERE " + DB_COLUMN_TASK_TAG + "=" + DatabaseUtils.sqlEscapeString(tag) + " AND " + DB_COLUMN_TASK_DUE_DATE + " BETWEEN " + range.getStart().getTime() + " AND " + range.getEnd().getTime();
        }

        return querySql(sqlWhere);
    }

    private SchedulerTask findTask(String tag, long taskId)
    {
        String sql = "SELECT * FROM " + DB_TABLE_ACTIVE_SCHEDULER_TASKS + " WHERE " + DB_COLUMN_TASK_ID + "=" + taskId + " AND " + DB_COLUMN_TASK_TAG + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        ArrayList<SchedulerTask> results = querySql(sql);
        // Only the first match is returned; null when no row has this ID and tag.
        return results.size()==0 ? null : results.get(0);
    }

    public ArrayList<SchedulerTask> getTasksInRange(String tag, TimeRange range)
    {
        return queryTasksInRange(tag, range);
    }

    /**
     * Rebuilds the table from tasks due from now on. The list must be read before clearTasks
     * deletes every row; only tasks flagged auto-set-on-boot are then inserted again with new
     * request codes and re-armed. Past-due rows and unflagged tasks are dropped.
     */
    public void loadDueTasks(Context c)
    {
        ArrayList<SchedulerTask> dueTasks = getDueTasks();

        log.debug("getReady - found " + dueTasks.size() + " due tasks");
        clearTasks();

        for(SchedulerTask task : dueTasks)
        {
            if(task.isAutoSetOnBoot())
            {
                // The table is empty at this point, so cancelTask finds no stored row, but the
                // task still carries its old row key as request code, and its own unschedule
                // cancels the earlier alarm before the new one is armed.
                scheduleTask(task);
            }
        }
        Intent i = new Intent(SCHEDULER_READY_BROADCAST);
        // resolveContext prefers the stored application context and uses c only when that context
        // is not set.
        SharedApplication.resolveContext(c).sendBroadcast(i);
    }

    public void scheduleTask(SchedulerTask task)
    {
        log.debug("Scheduler.set called for task " + task.getTaskId());

        // Removes any earlier alarm and row with the same ID and tag, so scheduling again replaces
        // the task instead of adding a duplicate.
        cancelTask(task);

        ContentValues values = new ContentValues();
        values.put(DB_COLUMN_TASK_ID, task.getTaskId());
        values.put(DB_COLUMN_TASK_TAG, task.getTag());
        values.put(DB_COLUMN_TASK_NAME, task.getName());
        values.put(DB_COLUMN_TASK_BROADCAST_NAME, task.getBroadcastName());
        values.put(DB_COLUMN_TASK_DUE_DATE, task.getDueDate().getTime());
        values.put(DB_COLUMN_TASK_POSTPONES_COUNT, task.getPostponesCount());
        values.put(DB_COLUMN_TASK_STATE_COUNT, SchedulerTask.stateToInt(task.getState()));
        values.put(DB_COLUMN_TASK_AUTO_SET_ON_BOOT, task.isAutoSetOnBoot() ? 1: 0);

        // The new row's _ID becomes the PendingIntent request code; insert returns -1 when the row
        // cannot be written.
        long key = getWritableDatabase().insert(DB_TABLE_ACTIVE_SCHEDULER_TASKS, null, values);
        task.setRequestCode(key);
        // This must follow setRequestCode, because the alarm's PendingIntent is keyed by that
        // code.
        task.schedule();
    }

    /**
     * Synchronized so that two alarms firing close together do not interleave the read and the
     * state update.
     */
    public synchronized void handleTask(String tag, long taskID)
    {
        log.debug("Scheduler.handleTask called for task " + taskID + " and tag: " + tag);
        SchedulerTask loadedTask = getTask(tag, taskID);

        if(loadedTask==null)
        {
            log.debug("handleTask called but task cannot be found in DB, taskID: " + taskID);
        }
        else
        {
            // The row is updated before the broadcast is sent, so code that reads it in response
            // sees the Active state.
            updateTaskState(loadedTask, SchedulerTask.TaskState.Active);
            loadedTask.broadcast();
        }
    }

    public SchedulerTask getTask(String tag, long id)
    {
        return findTask(tag, id);
    }

    public void clearTasks()
    {
        // Deletes rows only; alarms that are already armed stay set with AlarmManager.
        TableUtils.deleteAll(getWritableDatabase(), DB_TABLE_ACTIVE_SCHEDULER_TASKS);
    }

    public void cancelTask(SchedulerTask task)
    {
        // A null task is a no-op.
        if (task == null)
        {
            return;
        }

        // The alarm was armed with the stored row's request code, which a task built afresh lacks.
        SchedulerTask storedTask = findTask(task.getTag(), task.getTaskId());
        // This lookup has to run before the delete below, which removes the row holding the
        // request code the alarm was armed with.
        if (storedTask != null)
        {
            storedTask.unschedule();
        }
        getWritableDatabase().delete(DB_TABLE_ACTIVE_SCHEDULER_TASKS, DB_COLUMN_TASK_ID + "=" + task.getTaskId() + " AND " + DB_COLUMN_TASK_TAG + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(task.getTag())), null);
        // Also cancels with the caller's own request code, which covers a task that has no stored
        // row any more.
        task.unschedule();
    }

    public ArrayList<SchedulerTask> getDueTasks()
    {
        // An empty tag selects every tag; the range runs from the current moment to the largest
        // Date, so past-due rows are left out.
        return getTasksInRange("", TimeRange.presetFromNow(TimeRange.RangePreset.FromNowTillForever));
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Runs only when the database file is first created; TableUtils maps the schema types to
        // SQL.
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(new Column(DB_COLUMN_ID, SchemaTypes.ColumnType.PrimaryKey));
        // Task ID is indexed because every lookup, update and delete filters on it.
        columns.add(new Column(DB_COLUMN_TASK_ID, SchemaTypes.ColumnType.Number, SchemaTypes.IndexType.Index));
        columns.add(new Column(DB_COLUMN_TASK_NAME, SchemaTypes.ColumnType.Text));
        columns.add(new Column(DB_COLUMN_TASK_TAG, SchemaTypes.ColumnType.Text));
        columns.add(new Column(DB_COLUMN_TASK_BROADCAST_NAME, SchemaTypes.ColumnType.Text));
        columns.add(new Column(DB_COLUMN_TASK_DUE_DATE, SchemaTypes.ColumnType.Date));
        columns.add(new Column(DB_COLUMN_TASK_POSTPONES_COUNT, SchemaTypes.ColumnType.Number));
        columns.add(new Column(DB_COLUMN_TASK_STATE_COUNT, SchemaTypes.ColumnType.Enum));
        columns.add(new Column(DB_COLUMN_TASK_AUTO_SET_ON_BOOT, SchemaTypes.ColumnType.Bool));
        TableUtils.createTable(sqLiteDatabase, new Table(DB_TABLE_ACTIVE_SCHEDULER_TASKS, columns));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) { }

    private static final String DB_TABLE_ACTIVE_SCHEDULER_TASKS = "ACTIVE_SCHEDULER_TASKS";
    /**
     * Row key; each task reuses it as its PendingIntent request code.
     */
    private static final String DB_COLUMN_ID = "_ID";
    private static final String DB_COLUMN_TASK_ID = "TASK_ID";
    private static final String DB_COLUMN_TASK_NAME = "TASK_NAME";
    private static final String DB_COLUMN_TASK_TAG = "TASK_TAG";
    private static final String DB_COLUMN_TASK_BROADCAST_NAME = "TASK_BROADCAST_NAME";
    private static final String DB_COLUMN_TASK_DUE_DATE = "TASK_DUE_DATE";
    private static final String DB_COLUMN_TASK_POSTPONES_COUNT = "TASK_POSTPONES_COUNT";
    /**
     * Stores the TaskState as the integer from stateToInt.
     */
    private static final String DB_COLUMN_TASK_STATE_COUNT = "TASK_STATE_COUNT";
    private static final String DB_COLUMN_TASK_AUTO_SET_ON_BOOT = "TASK_AUTO_SET_ON_BOOT";

    /**
     * Action of the broadcast sent by loadDueTasks once the due tasks are armed again.
     */
    private static final String SCHEDULER_READY_BROADCAST = "com.uiapps.alarmclock.SCHEDULER_READY_BROADCAST";

    // Maps each cursor row to a SchedulerTask.
    private class TaskCursorReader extends AbstractCursorTable<SchedulerTask>
    {
        @Override
        protected SchedulerTask mapRow(Cursor cursor)
        {
            return mapColumns(cursor);
        }

        /**
         * Columns are looked up by name, so their order in the table does not matter. State,
         * postpone count and request code are set after construction because the constructor
         * starts every task Idle with no postpones.
         */
        protected SchedulerTask mapColumns(Cursor cursor)
        {
            long requestCode = cursor.getLong(getColumnIndex(DB_COLUMN_ID));
            long taskId = cursor.getLong(getColumnIndex(DB_COLUMN_TASK_ID));
            String tag = cursor.getString(getColumnIndex(DB_COLUMN_TASK_TAG));
            String name = cursor.getString(getColumnIndex(DB_COLUMN_TASK_NAME));
            String broadcastName = cursor.getString(getColumnIndex(DB_COLUMN_TASK_BROADCAST_NAME));
            Date dueDate = new Date(cursor.getLong((getColumnIndex(DB_COLUMN_TASK_DUE_DATE))));
            // Any code outside 0 to 3 reads as Idle.
            SchedulerTask.TaskState state = SchedulerTask.intToState(cursor.getInt(getColumnIndex(DB_COLUMN_TASK_STATE_COUNT)));
            int postponesCount = cursor.getInt(getColumnIndex(DB_COLUMN_TASK_POSTPONES_COUNT));
            // Stored as 1 or 0 by scheduleTask; any non-zero value reads as true.
            boolean autoSetOnBoot = cursor.getInt(getColumnIndex(DB_COLUMN_TASK_AUTO_SET_ON_BOOT)) !=0;

            SchedulerTask task = new SchedulerTask(tag, taskId, name, broadcastName, dueDate, autoSetOnBoot);
            task.setRequestCode(requestCode);
            task.setState(state);
            task.setPostponesCount(postponesCount);
            return task;
        }
    }
}
