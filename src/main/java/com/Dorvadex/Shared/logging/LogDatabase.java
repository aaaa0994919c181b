/*
 * Stores application log entries in a SQLite table, with one LogDatabase per logger name handed
 * out by getLogger. Each level method turns its input into text, log wraps that text in a LogEntry
 * stamped with the current time, and insertEntry queues the row write on a shared thread pool so
 * callers don't wait on the database. Rows are written through the single helper from getInstance,
 * whatever logger made them.
 */
package com.Dorvadex.Shared.logging;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.database.Column;
import com.Dorvadex.Shared.database.SchemaTypes.ColumnType;
import com.Dorvadex.Shared.database.SchemaTypes.IndexType;
import com.Dorvadex.Shared.database.Table;
import com.Dorvadex.Shared.database.TableUtils;
import com.Dorvadex.Shared.util.DateUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * database to hold a log
 * one logger instance per logger name
 * 
 * 
 */
public class LogDatabase extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "LoggerDB";
    public static String TABLE_NAME = "Logs";

    public static String COLUMN_LOGGER = "Logger";
    public static String COLUMN_DATE = "Date";
    public static String COLUMN_TAG = "Tag";
    public static String COLUMN_SEVERITY = "Severity";
    public static String COLUMN_MESSAGE = "Message";
    
    /**
     * insertEntry stores a level by its constant name, such as "Error", so renaming a constant
     * changes what is written to the Severity column.
     */
    public static enum LogLevel {
        Verbose,
        Debug,
        Info,
        Warning,
        HandledError,
        Error,
        Fatal
    }

    /**
     * Set by getLogger; within this class the helper from getInstance, which keeps "UnSet", is
     * only used to open the database.
     */
    private String loggerName = "UnSet";
    
    private static Hashtable<String, Date> lastLogDates = new Hashtable<String, Date>();
    private static Hashtable<String, LogDatabase> instances = new Hashtable<String, LogDatabase>();
    // runs the database inserts off the calling thread
    private static ThreadPoolExecutor executor = 
            new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    
    public LogDatabase() {
        super(SharedApplication.resolveContext(null), DATABASE_NAME, null, 3);
    }
    
    private static LogDatabase instance = null;
    
    public static synchronized LogDatabase getInstance() {
        if(instance == null) {
            instance = new LogDatabase();
        }
        
        return instance;
    }
    
    /**
     * Synchronized, so concurrent first requests for a name share one instance; a repeated name
     * returns the stored instance, and "ALL" in any letter case is refused.
     */
    public static synchronized LogDatabase getLogger(String loggerName) {
        if (loggerName.equalsIgnoreCase("ALL")) {
            throw new IllegalArgumentException(
                    "Cannot create 'AllLoggers' logger, need to specify specific logger type");
        }
    
        if (!instances.containsKey(loggerName)) {
            LogDatabase logDatabase = new LogDatabase();
            logDatabase.loggerName = loggerName;
            instances.put(loggerName, logDatabase);
        }
    
        return instances.get(loggerName);
    }
    
    /**
     * Gives the throwable and each of its causes as text: its toString line, a tab-indented "at"
     * line per stack element, and a "Caused by:" line followed by a blank line before each cause.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = 	null;
        try { 
            sw =	new StringWriter();
            printStackTrace(e, sw);
            return sw.toString();
        }
        finally {
            if (sw != null) {
                try {
                    sw.close();
                    
                } catch (IOException ignored) {
                    //ignore
                }
            }
        }
    }

    
    private void createTables(SQLiteDatabase db) {
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column(COLUMN_LOGGER, ColumnType.Enum, IndexType.Index));
        columns.add(new Column(COLUMN_DATE, ColumnType.Date, IndexType.Index));
        columns.add(new Column(COLUMN_TAG, ColumnType.Text, IndexType.Index));
        columns.add(new Column(COLUMN_SEVERITY, ColumnType.Enum, IndexType.Index));
        columns.add(new Column(COLUMN_MESSAGE, ColumnType.Text));

        Table table = new Table(TABLE_NAME, columns);
        TableUtils.createTable(db, table);
    }
    
    /**
     * Puts the tag into LogEntry's message slot and the message into its tag slot; insertEntry
     * reads them back crossed the same way (getMessage into the Tag column, formatMessage from
     * getTag into the Message column), so each value lands in its own column and both sides must
     * change together.
     */
    private void log(String tag, LogLevel severity, String message) {
        insertEntry(new LogEntry(loggerName, new Date(), tag, severity, message));
    }
    
    /**
     * Writes the throwable and each of its causes, with their stack elements,
     * to the given writer.
     *
     * @param t The throwable instance whose stack trace needs to be printed.
     */
    private static void printStackTrace(Throwable t, StringWriter stringWriter) {
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(stringWriter);
            // Cater for exceptions with causes
            while (t != null) {
                printWriter.println(t);
                StackTraceElement[] trace = t.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    printWriter.println("\tat " + trace[i]);
                }
                t = t.getCause();
                if (t != null) {
                    printWriter.println("Caused by:\r\n");
                }
            }

        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Every logger's inserts go through the shared helper's writable database, not through this
     * instance's.
     */
    private SQLiteDatabase openWritableDatabase() {
        return getInstance().getWritableDatabase();
    }
    
    /**
     * Starts from entry.getTag(), which holds the message text as log fills entries; with a
     * throwable attached it adds a line break, only if that text is non-empty, then the trace.
     * Entries from log have no throwable, since the level methods fold traces into the text.
     */
    private static String formatMessage(LogEntry entry) {
        String message = entry.getTag();
        if (entry.getThrowable() != null) {
            message = message + (entry.getTag() != null && !TextUtils.isEmpty(entry.getTag()) ? "\r\n" : "") + stackTraceToString(entry.getThrowable());
        }   
        return message;
    }    
    
    public void insertEntry(final LogEntry entry) {
        synchronized(this) {
            // The lock only covers handing the task over; the insert runs later on a pool thread.
            // The pool has a fixed size equal to the processor count and an unbounded queue, so
            // bursts wait in the queue, and with several workers rows may land out of call order
            // while the Date column keeps each call's time.
            executor.execute(new Runnable() {
    
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put(LogDatabase.COLUMN_LOGGER, entry.getLoggerName().toString());
                    values.put(LogDatabase.COLUMN_DATE, entry.getDate().getTime());
                    values.put(LogDatabase.COLUMN_TAG, 	entry.getMessage());
                    values.put(LogDatabase.COLUMN_SEVERITY, entry.getSeverity().toString());
                    values.put(LogDatabase.COLUMN_MESSAGE, formatMessage(entry));
                    openWritableDatabase().insert(LogDatabase.TABLE_NAME, null, values);
                }		
    
            });
        }
    }
    
    public void debug(String tag, String message) {
        log(tag, LogLevel.Debug, message);
    }
    
    /**
     * Adds a CRLF and the trace to the message and logs it at HandledError; errorWithTrace and
     * fatal do the same at Error and Fatal.
     */
    public void handledErrorWithTrace(String tag, String message, Throwable t) {
        handledError(tag, message +  "\r\n" + stackTraceToString(t));
    }
        
    public void logException(String tag, Throwable e) {
        error(tag, stackTraceToString(e));
    }
    
    public void deleteEntriesBefore(Date date) {
        // Removes matching rows of every logger name, not just this one, and runs on the calling
        // thread, so inserts still queued in the pool are not covered.
        getWritableDatabase().delete(TABLE_NAME, COLUMN_DATE + "<" + date.getTime(), null);
    }
    
    public void deleteEntriesOlderThanOneDay() {
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, so entries older than 24 hours are removed.
        deleteEntriesBefore(DateUtils.addMillis(new Date(), -1 * 1000 * 60 * 60 * 24));
    }

    public void warning(String tag, String message) {
        log(tag, LogLevel.Warning, message);
    }
    
    public void errorWithTrace(String tag, String message, Throwable t) {
        error(tag, message + "\r\n" + stackTraceToString(t));
    }
    
    public void handledError(String tag, String message) {
        log(tag, LogLevel.HandledError, message);
    }
    
    public void fatal(String tag, String message, Throwable t) {
        log(tag, LogLevel.Fatal, message + "\r\n" + stackTraceToString(t));
    }
    
    public void error(String tag, String message) {
        log(tag, LogLevel.Error, message);
    }    
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so stored entries are lost
        // rather than migrated.
        TableUtils.dropTable(db, TABLE_NAME);
        onCreate(db);
    }    
}
