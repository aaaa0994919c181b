/*
 * Robolectric tests run notifications through Screens.saveInHistory and read them back with
 * HistoryManager.loadAll. They check the stored fields, that a repeated notification is skipped,
 * and that clearing empties the store and leaves its metadata current. A second test puts a plain
 * file where the History folder belongs and expects an empty load.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import static com.Dorvadex.Xposed.XNotifications.Screens.saveInHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final String PKG = "com.example.chat";

    /**
     * The id sets the text and ticker, so each id gives a distinct notification. Package, tag and
     * uid 10001 stay fixed.
     */
    private static StatusBarNotification sbn(int id, String title) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText("text " + id).setTicker("ticker " + id)
                .build();
        return new StatusBarNotification(PKG, PKG, id, "tag", 10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void savedNotificationComesBackOnce() throws InterruptedException {
        // Starts from an empty history, since the tests share storage.
        HistoryManager.clearAll();
        assertTrue(HistoryManager.isMetadataCurrent());

        StatusBarNotification first = sbn(1, "Hello");
        saveInHistory(first);
        ArrayList<NotificationData> items = HistoryManager.loadAll();
        assertEquals(1, items.size());
        NotificationData saved = items.get(0);
        assertEquals(PKG, saved.getPackage());
        assertEquals(1, saved.getId());
        assertEquals("tag", saved.getTag());
        assertEquals("Hello", saved.getTitle());
        assertEquals("text 1", saved.getText());
        // The StatusBarNotification key is stored, so an entry can be tied back to its
        // notification.
        assertEquals(first.getKey(), saved.getSbnKey());
        assertTrue(saved.getHistoryTs() > 0);

        // The same notification again is not written twice; another one is added after it.
        saveInHistory(first);
        saveInHistory(sbn(2, "Again"));
        items = HistoryManager.loadAll();
        // 2, not 3: the repeat of the first was skipped.
        assertEquals(2, items.size());

        HistoryManager.clearAll();
        assertEquals(0, HistoryManager.loadAll().size());
        assertTrue(HistoryManager.isMetadataCurrent());
    }

    // A History path that can't be listed (here a file in the folder's place) reads as empty.
    @Test
    public void unlistableHistoryFolderLoadsNothing() throws Exception {
        File dir = HistoryManager.getHistoryDir();
        // Empties the folder, because File.delete removes only an empty directory.
        for (File f : dir.listFiles()) f.delete();
        // Both steps must succeed; otherwise the test would not be checking a file standing in the
        // folder's path.
        assertTrue(dir.delete() && dir.createNewFile());
        HistoryManager.clearAll();
        assertEquals(0, HistoryManager.loadAll().size());
        // Removes the plain file so the path is free again.
        dir.delete();
    }
}
