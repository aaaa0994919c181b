package com.Dorvadex.Xposed.util;

import android.util.Log;

/**
 * A simple class for logging 
 */
public class Logger
{
	private String tag;
	public String getTag() { return tag; }
	
	public Logger(String tag)
	{
		this.tag = tag;
	}
	public void debug(String msg)
	{
		// Messages pass through format so that subclasses can decorate every log line.
		Log.d(tag, format(msg));
	}
	public void verbose(String msg)
	{
		// Verbose messages are not written to logcat
	}
	public void logError(String msg)
	{
		Log.e(tag, format(msg));
	}
	/**
	 * Formats the message prior to logging it.
	 * Default is noop
	 * @param msg The message to format
	 * @return Formatted message suitable for logging
	 */
	public String format(String msg)
	{
		return msg;
	}
	public void logException(String message, Throwable e)
	{
		// The separator is the escaped form of a line break, which XposedLogger turns back into a
		// real one.
		Log.e(tag, format(message) + getNewline() + ReflectUtils.exceptionToString(e));
	}
	/**
	 * Escaped newline placed between a message and the exception details
	 */
	public String getNewline() { return "\\r\\n"; }
}
