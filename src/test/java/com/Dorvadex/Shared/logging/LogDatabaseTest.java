/*
 * Checks that a LogDatabase logger writes entries to the Logs table with tag, severity and
 * message. It also checks that deleteEntriesOlderThanOneDay removes only rows older than a day.
 * Inserts finish on a thread pool, so the test polls the table after each write before making the
 * next.
 */
package com.Dorvadex.Shared.logging;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.Dorvadex.Shared.logging.LogDatabase.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {
    private static final String LOGGER = "LogDatabaseTest";

    // Rows of this logger as "Tag|Severity|Message", oldest first.
    private static ArrayList<String> rows() {
        ArrayList<String> rows = new ArrayList<>();
        Cursor c = LogDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT Tag, Severity, Message FROM Logs WHERE Logger=? ORDER BY Date, rowid", new String[] {LOGGER});
        try {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        } finally {
            c.close();
        }
        return rows;
    }

    // Inserts run on a thread pool: wait until the table holds the expected count.
    private static ArrayList<String> awaitRows(int count) throws InterruptedException {
        ArrayList<String> rows = rows();
        // At most 100 polls 50 ms apart, about five seconds. It returns what is there even if
        // short, so the size assertion reports the shortfall.
        for (int i = 0; i < 100 && rows.size() < count; i++) {
            Thread.sleep(50);
            rows = rows();
        }
        return rows;
    }

    @Test
    public void entriesLandInTableAndOldOnesArePruned() throws InterruptedException {
        LogDatabase logger = LogDatabase.getLogger(LOGGER);
        // Dated 25 hours back, one hour past the one-day cutoff.
        logger.insertEntry(new LogEntry(LOGGER, new Date(System.currentTimeMillis() - 25L * 60 * 60 * 1000), "Old", LogLevel.Debug, "stale"));
        // Waiting after each write fixes the rowid order. Otherwise the pool could store the two
        // "Sync" entries in either order.
        awaitRows(1);
        logger.debug("Sync", "started");
        awaitRows(2);
        logger.error("Sync", "007");
        ArrayList<String> rows = awaitRows(3);
        assertEquals(3, rows.size());
        assertEquals("Old|Debug|stale", rows.get(0));
        assertEquals("Sync|Debug|started", rows.get(1));
        // Message text is kept as written, even when it looks like a number.
        assertEquals("Sync|Error|007", rows.get(2));

        // As the main screen prunes the log.
        LogDatabase.getInstance().deleteEntriesOlderThanOneDay();
        // Read without polling: the delete is expected to be done when its call returns.
        rows = rows();
        assertEquals(2, rows.size());
        // Only the 25-hour-old entry is gone; both "Sync" rows remain.
        assertEquals("Sync|Debug|started", rows.get(0));
    }
}
