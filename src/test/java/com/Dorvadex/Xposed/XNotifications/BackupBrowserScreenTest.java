/*
 * Runs the settings screen's backup and restore through BackupAndRestoreBrowserActivity. Each
 * click starts the browser for a result: request 5 for backup in folder mode, 6 for restore in
 * file mode. The test launches the browser with that intent, taps rows by their text, and hands
 * the browser's result back to SettingsActivity. Backup ends with a success toast, the folder
 * stored as backup path and one .bck file in it. Restore ends with a success toast, the folder
 * stored as restore path, and the settings screen finishing and starting itself again.
 */
package com.Dorvadex.Xposed.XNotifications;

import static com.Dorvadex.Xposed.XNotifications.Screens.chooseItem;
import static com.Dorvadex.Xposed.XNotifications.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupBrowserScreenTest {

    /** Taps the browser's row with this text. */
    private static void tap(Activity browser, String text) {
        ListView list = browser.findViewById(android.R.id.list);
        // Matches on the adapter item itself, which must equal the row text. The click is then
        // followed by idle so its work runs on the main looper.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails with the missing text rather than clicking nothing.
        throw new AssertionError(text + " is not listed");
    }

    private static Activity browser(ShadowActivity.IntentForResult request) {
        return Screens.start(BackupAndRestoreBrowserActivity.class, request.intent);
    }

    private static void returnResult(Activity settings, ShadowActivity.IntentForResult request, Activity browser) {
        // The browser must have finished with RESULT_OK. receiveResult then delivers its result
        // intent to the settings screen as the system would.
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
    }

    @Test
    public void backupToAChosenFolderThenRestoreFromTheFileRestartsSettings() throws Exception {
        SettingsActivity settings = Screens.settings();
        AppSettings store = AppSettings.getSettings(settings);
        File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
        // mkdirs returns true only if it created the folder, so the folder must not exist yet.
        assertTrue(folder.mkdirs());

        // Backup: the browser opens on external storage in folder mode.
        settings.findViewById(R.id.backupLayout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);
        // The default of true makes a missing extra fail, so folder mode must be stated outright.
        assertFalse(request.intent.getBooleanExtra("EXTRA_IS_FILE_DIALOG", true));
        Activity browser = browser(request);
        // Folders are listed with a trailing slash.
        tap(browser, "Backups/");
        browser.findViewById(R.id.selectFolderButton).performClick();
        returnResult(settings, request, browser);
        String succeeded = settings.getString(R.string.backup_succeeded_en);
        // The toast comes later, so awaitMain waits for the backup message.
        Screens.awaitMain(() -> succeeded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(succeeded, ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getAbsolutePath(), store.getBackupPath());
        String[] backups = folder.list();
        // The name is passed as the message, so a wrong file shows up in the failure.
        assertTrue(backups[0], backups.length == 1 && backups[0].endsWith(".bck"));

        // Restore (what it brings back is BackupAndRestoreTest's): the browser lists the backup
        // file; a tap chooses it.
        settings.findViewById(R.id.restoreLayout).performClick();
        idle();
        // The restore click shows a choice before the browser opens; chooseItem(0) picks its first
        // entry.
        chooseItem(0);
        request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        // The default of false makes a missing extra fail, so file mode must be stated outright.
        assertTrue(request.intent.getBooleanExtra("EXTRA_IS_FILE_DIALOG", false));
        browser = browser(request);
        tap(browser, "Backups/");
        // Tapping the file chosen by backup selects it and finishes the browser.
        tap(browser, backups[0]);
        returnResult(settings, request, browser);
        // A successful restore finishes the settings screen; awaitMain waits for that.
        Screens.awaitMain(() -> settings.isFinishing());

        assertEquals(settings.getString(R.string.restore_succeeded_en), ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getAbsolutePath(), store.getRestorePath());
        // The screen starts a new SettingsActivity, so the restored values are shown afresh.
        Intent restarted = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restarted.getComponent().getClassName());
    }
}
