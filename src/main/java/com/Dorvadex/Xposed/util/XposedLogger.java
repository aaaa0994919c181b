/*
 * Logger that sends each message to logcat through the base class and also to the Xposed log,
 * prefixed with the tag and a level marker.
 */
package com.Dorvadex.Xposed.util;

import android.text.TextUtils;

import de.robv.android.xposed.XposedBridge;

/**
 * Logger that also writes its messages to the Xposed log
 */
@SuppressWarnings("unused")
public class XposedLogger extends Logger
{

	private String tag;
	@Override
	public String getTag() { return tag; }
	
	public XposedLogger(String aTag)
	{
		super(aTag);
		// This copy of the tag has hyphens turned into underscores for the Xposed prefix; the base
		// class still logs the tag as given.
		tag = aTag.replace("-", "_");
	}
	
	/**
	 * Escaped \r and \n become real line breaks, so escaped exception text prints over several
	 * lines.
	 */
	private void logToXposed(String msg)
	{
		// Look for escaped character sequences and convert them
		// to regular characters
		if (!TextUtils.isEmpty(msg)) XposedBridge.log(msg.replace("\\r", "\r").replace("\\n", "\n"));
	}
	
	@Override
	public void debug(String msg)
	{
		super.debug(msg);
		logToXposed("[Dorvadex-" + getTag() + "] " + msg);
	}

	@Override
	public void verbose(String msg)
	{
		// The base verbose writes nothing, so verbose messages reach only the Xposed log.
		super.verbose(msg);
		logToXposed("[Dorvadex-" + getTag() + "][VERBOSE] " + msg);
	}

	@Override
	public void logError(String msg)
	{
		super.logError(msg);
		logToXposed("[Dorvadex-" + getTag() + "][ERROR] " + msg);
	}
	
	@Override
	public void logException(String message, Throwable e)
	{
		super.logException(message, e);
		logToXposed("[Dorvadex-" + getTag() + "][ERROR] " + message + ", Exception: " +  ReflectUtils.exceptionToString(e));
	}
}
