package com.Dorvadex.Shared;

import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Shared.util.ShareUtils;

import java.io.File;
import java.util.Date;

/**
 * Handles uncaught exceptions by writing them to a file and to the log.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private TaggedLogger log = new TaggedLogger(CrashHandler.class, "Application");
	private String folder;
	private Thread.UncaughtExceptionHandler previousHandler;

	public static void install(String folder) {
		CrashHandler newHandler = new CrashHandler();
		newHandler.folder = folder;
		newHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler becomes the default for every thread in the process; the previous default
		// still runs after it, so the process ends as it would without this handler.
		Thread.setDefaultUncaughtExceptionHandler(newHandler);

		// Register this handler for AWT event-thread exceptions
		System.setProperty("sun.awt.exception.handler", CrashHandler.class.getName());
	}

	private void saveException(Throwable e) {
		try {
			StringBuilder builder = new StringBuilder("Unhandled Exception");
			builder.append("\r\n");
			builder.append("Time: ");
			builder.append(new Date().getTime());
			builder.append("\r\n");
			builder.append(ShareUtils.describeThrowable(e));
			File file = new File(folder, "UnhandledExceptions.txt");
			// The log file is deleted once it passes 10 MB (10 * 1024 * 1024 bytes), so the new
			// entry starts a fresh file.
			if (file.exists() && file.length() > 10 * 1024 * 1024) {
				file.delete();
			}

			// Errors while saving are swallowed so the crash handler itself never throws.
			FileUtils.appendString(file.getAbsolutePath(), builder.toString());
		} catch (Exception ignored) {
		}
	}
	
	public void handleException(Throwable t) {
		// The file is written before logging so the exception is kept on disk even if logging
		// fails.
		saveException(t);
		log.fatal("Uncaught Exception", t);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
