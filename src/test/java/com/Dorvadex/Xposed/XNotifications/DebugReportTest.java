/*
 * Checks that the application's backup path list names the debug report's three files, with the
 * xid file in the root folder and Apps and System in the report folder, and that each file holds
 * the expected text. It then zips those same paths, plus one path that does not exist, and expects
 * one archive whose entries are the three bare file names.
 */
package com.Dorvadex.Xposed.XNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Dorvadex.Shared.ZipUtil;
import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DebugReportTest {
    @Test
    public void reportFilesAreWrittenAndZipped() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        ArrayList<String> paths = app.getBackupPaths();

        String xid = new File(NotificationHelper.getRootDir(), "xid.txt").getAbsolutePath();
        String apps = new File(NotificationHelper.getReportDir(), "Apps.txt").getAbsolutePath();
        String system = new File(NotificationHelper.getReportDir(), "System.txt").getAbsolutePath();
        assertTrue(paths.containsAll(Arrays.asList(xid, apps, system)));
        // First run and first install date were set from the same marker by App.onCreate.
        long fidt = AppSettings.getSettings(app).getFIDT().getTime();
        // The expected prefix uses the same millisecond value in two places, so a mismatch in
        // either one fails this check.
        assertTrue(FileUtils.readFile(xid).startsWith("V1S" + fidt + "C" + fidt + "B1207"));
        assertTrue(FileUtils.readFile(apps).contains("com.Dorvadex.Xposed.XNotifications"));
        assertTrue(FileUtils.readFile(system).contains("DST: 0"));

        File zip = new File(app.getCacheDir(), "report.zip");
        // The module folder holds folders too: only the report's files are zipped.
        paths.add(xid + ".missing");
        // zipFiles must still return true with the missing path in the list. Entries are then
        // compared by bare name, so the archive must not keep folder prefixes.
        assertTrue(ZipUtil.zipFiles(paths, zip.getAbsolutePath()));
        HashSet<String> entries = new HashSet<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(file.entries())) entries.add(e.getName());
        }
        assertTrue(entries.containsAll(Arrays.asList("xid.txt", "Apps.txt", "System.txt")));
    }
}
