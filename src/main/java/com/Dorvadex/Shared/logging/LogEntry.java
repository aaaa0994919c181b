/*
 * Holds one log record with no setters: the logger name, creation time, text, severity, tag and an
 * optional throwable. LogDatabase.insertEntry reads it later on a pool thread to fill a table row,
 * so its values are fixed when it is built.
 */
package com.Dorvadex.Shared.logging;

import com.Dorvadex.Shared.logging.LogDatabase.LogLevel;

import java.util.Date;

/**
 * represents a single entry in the log table
 * 
 * 
 */
public class LogEntry {
    private String loggerName;
    private Date date;
    private String message;
    private LogLevel severity;
    private String tag;
    private Throwable throwable;
    
    /**
     * Leaves the throwable null, so formatMessage adds no stack trace for such entries.
     */
    public LogEntry(String loggerName, Date date, String message, LogLevel severity, String tag) {
        this(loggerName, date, message, severity, tag, null);
    }
    
    public LogEntry(String loggerName, Date date, String message, LogLevel severity, String tag, Throwable throwable) {
        this.loggerName = loggerName;
        this.date = date;
        this.message = message;
        this.severity = severity;
        this.tag = tag;
        this.throwable = throwable;
    }
    
    public String getLoggerName() {
        return loggerName;
    }
    
    public Date getDate() {
        return date;
    }
    
    public String getMessage() {
        return message;
    }
    
    public LogLevel getSeverity() {
        return severity;
    }
    
    public String getTag() {
        return tag;
    }
    
    public Throwable getThrowable() {
        return throwable;
    }
}
