/*
 * Keeps a history of seen notifications as one JSON array file per package under
 * XNotifications/History on external storage. saveInBackground converts a status bar notification
 * on a new thread and hands it to save. save runs under the shared lock and uses the static
 * recorded set to skip anything already written in this process. clearAll deletes every log file
 * and stamps metadata.txt with the current time, which isMetadataCurrent compares with the boot
 * time, and loadAll merges all log files into one list.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.os.Environment;
import android.service.notification.StatusBarNotification;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;

public class HistoryManager {
    /**
     * In-memory set of describe() strings for notifications already written; it lasts only as long
     * as the process.
     */
    private static HashSet<String> recorded = new HashSet<String>();
    private static Object lock = new Object();
    private static Logger logger = new Logger("XNotifications");

    public static String getLogPath(String packageName) {
        return new File(getHistoryDir(), packageName + ".log").getAbsolutePath();
    }

    /**
     * Each call starts its own thread, and the lock makes those threads write one at a time, so
     * two saves never read and rewrite a log file at once.
     */
    public static void saveInBackground(final StatusBarNotification statusBarNotification) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    NotificationData data = NotificationData.fromStatusBar(statusBarNotification);
                    save(data);
                }
            }
        }).start();
    }

    public static boolean isMetadataCurrent() {
        File metadataFile = new File(getHistoryDir(), "metadata.txt");
        if (metadataFile.exists()) {
            try {
                // The file holds a single number, the time of the last clearAll; e.g. a stored
                // 1000 against a boot time of 900 yields true, while a non-numeric file reaches
                // the catch and yields false.
                long lastResetTime = Long.parseLong(FileUtils.readFile(metadataFile).trim());
                long bootTime = NotificationHelper.getBootTime();
                return (lastResetTime >= bootTime);
            } catch (Throwable err) {
                logger.logException("Error reading history manager metadata", err);
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isRecorded(NotificationData data) {
        return recorded.contains(data.describe());
    }

    public static void clearAll() {
        for (File logFile : listLogFiles()) {
            try {
                logFile.delete();
            } catch (Throwable err) {
                logger.logException("Error deleting " + logFile.getName(), err);
            }
        }
        try {
            FileUtils.writeFile(new File(getHistoryDir(), "metadata.txt").getAbsolutePath(), Long.toString(new Date().getTime()), false);
        } catch (Throwable err) {
            logger.logException("Error writing history manager metadata", err);
        }
    }

    public static ArrayList<NotificationData> loadAll() {
        ArrayList<NotificationData> items = new ArrayList<NotificationData>();
        // A failing file is logged and skipped so the rest still load; items keep the file listing
        // order and are not sorted.
        for (File historyFile : listLogFiles()) {
            try {
                items.addAll(NotificationData.loadAll(historyFile));
            } catch (Throwable err) {
                logger.logException("Failed to get history from file " + historyFile.getAbsolutePath(), err);
            }
        }
        return items;
    }

    private static void save(NotificationData data) {
        // called only if lock object acquired!
        try {
            // The key is added to recorded before writing and removed in the catch, so a failed
            // write lets the same notification be tried again. Because describe() leaves out
            // historyTs, setting the timestamp first does not change the key.
            if (!isRecorded(data)) {
                data.setHistoryTs(new Date().getTime());
                recorded.add(data.describe());
                File logFile = new File(getLogPath(data.getPackage()));
                JSONArray arr;
                if (logFile.exists()) {
                    // The whole array is parsed, the new entry appended and the full array handed
                    // to saveFile, so each save costs time in proportion to the file's size.
                    arr = new JSONArray(FileUtils.readFile(logFile));
                } else {
                    arr = new JSONArray();
                }
                arr.put(data.toJson());
                FileUtils.saveFile(getLogPath(data.getPackage()), arr.toString());
            }
        } catch (Throwable err) {
            logger.logException("Error updating notification history", err);
            recorded.remove(data.describe());
        }
    }

    public static File getHistoryDir() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "XNotifications");
        if (!appDir.exists())
            appDir.mkdir();
        File historyDir = new File(appDir, "History");
        if (!historyDir.exists())
            historyDir.mkdir();
        return historyDir;
    }

    private static File[] listLogFiles() {
        File logFolder = getHistoryDir();
        // Matches ".log" case-insensitively; listFiles gives null if the folder can't be read.
        File[] logFiles = (logFolder.exists()) ? logFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".log");
            }
        }) : null;
        return logFiles == null ? new File[0] : logFiles;
    }

}
