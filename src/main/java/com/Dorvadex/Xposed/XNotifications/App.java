/*
 * Supplies the fixed values a shared application base class asks for, such as names, version
 * codes, license type and features, storage package pairs and a store link, and assembles a debug
 * report as a list of file paths. getBackupPaths writes an ID file plus installed-app and
 * system-info text files, gathers files from the root directory, dumps several logcat buffers
 * through runLogcatCommand, and splits a copied Xposed error log into category files. It then
 * returns the paths with case-insensitive duplicates removed. onCreate creates an empty ldbg file,
 * makes sure the external data directory exists and calls initFirstInstallDate, whose date
 * getBackupPaths later reads through getFIDT.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.licensing.FeatureLicense;
import com.Dorvadex.Shared.licensing.FeaturePolicy;
import com.Dorvadex.Shared.licensing.LicenseType;
import com.Dorvadex.Shared.licensing.StorageItem;
import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Shared.util.UserUtils;
import com.Dorvadex.Shared.util.XposedLogUtils;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class App extends SharedApplication {

    /**
     * Reads the label string straight from the package's own resources, switched to English for
     * every package except this one. If the resources or labelRes cannot be read (getString throws
     * when labelRes is 0 because the label is a plain string), it falls back to loadLabel in the
     * device locale.
     */
    private String getAppLabel(ApplicationInfo info) {
        String appLabel;
        try {
            Resources res = getPackageManager().getResourcesForApplication(info.packageName);
            if (!info.packageName.equalsIgnoreCase(getPackageName())) {
                Configuration conf = new Configuration();
                conf.locale = new Locale("en");
                // updateConfiguration changes this Resources object in place, so the getString
                // below returns the English value.
                res.updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
            }
            appLabel = res.getString(info.labelRes);
        } catch (Throwable e) {
            appLabel = info.loadLabel(getPackageManager()).toString();
        }

        return appLabel;
    }

    /**
     * Runs a logcat command, through a root shell when one can be started, and writes two files to
     * the logcat directory. <fileName>_logcat.txt gets the whole output, and
     * <fileName>_logcat_errors.txt gets only the blank-line-separated entries whose first line is
     * an error, warning or fatal line. It returns the full log path, followed by the errors path
     * only when at least one such entry was kept.
     */
    private ArrayList<String> runLogcatCommand(String logcatCommand, String fileName) {
        ArrayList<String> result = new ArrayList<String>();
        Process process = null;
        try {
            String line;
            StringBuilder fullLog = new StringBuilder();
            StringBuilder filteredLog = new StringBuilder();
            boolean isSuExecuted;
            String executableCommand = logcatCommand;

            try {
                // exec("su") throws only when the binary cannot be started, and only then is the
                // command run directly without root. Otherwise the command is written to the
                // shell's stdin below.
                process = Runtime.getRuntime().exec("su");
                isSuExecuted = true;
            } catch (Throwable e) {
                new Logger("XNotifications").logException("Error executing command using SU", e);
                process = Runtime.getRuntime().exec(executableCommand);
                isSuExecuted = false;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (isSuExecuted) {
                DataOutputStream dstOut = new DataOutputStream(process.getOutputStream());
                dstOut.writeBytes(executableCommand + " \n");
                // The exit line ends the shell once logcat -d has dumped its buffer, so readLine
                // reaches end of stream instead of waiting.
                dstOut.writeBytes("exit\n");
                dstOut.flush();
            }

            // Keeps only the entries whose first line is an error, warning or fatal message
            StringBuilder currentGroup = new StringBuilder();
            boolean groupStart = true;
            boolean keepGroup = false;
            while ((line = in.readLine()) != null) {
                fullLog.append(line + "\r\n");
                // With -v long each entry ends in a blank line. A blank line therefore closes the
                // current group, flushes it if it was kept and resets state for the next header. A
                // kept group at the very end with no blank line after it is not flushed.
                if (TextUtils.isEmpty(line)) {
                    if (currentGroup.length() > 0) {
                        filteredLog.append(currentGroup.toString() + "\r\n");
                    }
                    currentGroup = new StringBuilder();
                    groupStart = true;
                    keepGroup = false;
                } else {
                    if (groupStart) {
                        // This is a plain substring test on the group's first line only. A header
                        // containing E/AndroidRuntime keeps the whole group, while one with only
                        // I/ or D/ drops all of its lines.
                        keepGroup = line.contains("E/") || line.contains("W/") || line.contains("F/");
                        groupStart = false;
                    }
                }
                if (keepGroup) {
                    currentGroup.append(line + "\n");
                }
            }
            String fullLogPath = new File(NotificationHelper.getLogcatDir(), fileName + "_logcat.txt").getAbsolutePath();
            // The replace calls turn literal backslash-r-backslash-n and backslash-n text in the
            // output into real line breaks before writing.
            FileUtils.writeFile(fullLogPath, fullLog.toString().trim().replace("\\r\\n", "\r\n").replace("\\n", "\n"), false);
            result.add(fullLogPath);

            if (!TextUtils.isEmpty(filteredLog.toString().trim())) {
                String errorsLogPath = new File(NotificationHelper.getLogcatDir(), fileName + "_logcat_errors.txt").getAbsolutePath();
                FileUtils.writeFile(errorsLogPath, filteredLog.toString().trim().replace("\\r\\n", "\r\n").replace("\\n", "\n"), false);
                result.add(errorsLogPath);
            }
        } catch (Throwable e) {
            // Clearing also discards paths already added, so a failure writing the errors file
            // leaves neither path in the result.
            result.clear();
        } finally {
            // destroy also closes the process's streams
            if (process != null)
                process.destroy();
        }

        return result;
    }

    @Override
    public int getBuildNumber() {
        return 0;
    }

    @Override
    public String getDataFolderName() {
        return "XNotifications";
    }

    @Override
    protected String getVersionPrefix() {
        return "xn1207.dat";
    }

    @Override
    public String getAppName() {
        return new File(NotificationHelper.getConfigDir(), "xbpln.xn").getAbsolutePath();
    }

    @Override
    public int getVersionCode() {
        return 10;
    }

    /**
     * Builds the debug report and returns the absolute paths of its files. Each optional section
     * (app list, system info, Xposed log) has its own try, so a failing section is simply left
     * out. A failure in the outer steps, such as an unreadable root directory, returns an empty
     * list instead.
     */
    @Override
    public ArrayList<String> getBackupPaths() {
        ArrayList<String> sourcePaths = null;
        try {
            sourcePaths = new ArrayList<String>();

            long fidt = getFirstRunDate().getTime();
            long fiid = AppSettings.getSettings(this).getFIDT().getTime();
            StringBuilder idBuilder = new StringBuilder();
            // The flag after V is 1 when getFirstRunDate and getFIDT give the same millisecond
            // time. For example, fidt 1000 with fiid 1000 gives V1S1000C1000B1207, and fiid 2000
            // gives V0S1000C2000B1207.
            idBuilder.append("V" + (((fidt == fiid)) ? "1" : "0") + "S" + fidt + "C" + fiid + "B1207");
            try {
                // The upper-cased user id is an optional second line, and any error getting it
                // leaves only the ID line.
                idBuilder.append("\r\n" + UserUtils.getUserId(this).toUpperCase());
            } catch (Throwable e) {
            }
            // xid.txt sits in the root directory, so the root-directory loop below is what adds it
            // to the report.
            FileUtils.writeFile(new File(NotificationHelper.getRootDir(), "xid.txt").getAbsolutePath(), idBuilder.toString());

            String headerFileName = "DorvadexXposedLog.txt";
            String headerFilePath = new File(NotificationHelper.getReportDir(), headerFileName).getAbsolutePath();
            String errorsHeaderFileName = "DorvadexErrorsXposedLog.txt";
            String errorsHeaderFilePath = new File(NotificationHelper.getReportDir(), errorsHeaderFileName).getAbsolutePath();
            String verboseHeaderFileName = "DorvadexVerboseXposedLog.txt";
            String verboseHeaderFilePath = new File(NotificationHelper.getReportDir(), verboseHeaderFileName).getAbsolutePath();
            String perfHeaderFileName = "DorvadexPerformanceXposedLog.txt";
            String perfHeaderFilePath = new File(NotificationHelper.getReportDir(), perfHeaderFileName).getAbsolutePath();

            String originalXposedLogFileName = "XposedLog.txt";
            String originalXposedLogFilePath = new File(NotificationHelper.getReportDir(), originalXposedLogFileName).getAbsolutePath();

            // Set when any non-system app's label equals a fixed name, ignoring case, and written
            // to System.txt as ILPI. It stays false if the app-list section fails.
            boolean isLuckyPatcherExists = false;
            String appsFileName = "Apps.txt";
            String appsFilePath = new File(NotificationHelper.getReportDir(), appsFileName).getAbsolutePath();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Apps:");
                ArrayList<ApplicationInfo> systemApps = new ArrayList<>();
                sb.append("\nInstalled apps:");
                for (ApplicationInfo packageInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                    // System apps are held back and listed after all user apps, giving the file
                    // two sections.
                    if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        systemApps.add(packageInfo);
                        continue;
                    }
                    PackageInfo pInfo = null;
                    String versionName = "";
                    String versionCode = "";
                    try {
                        pInfo = getPackageManager().getPackageInfo(packageInfo.packageName, 0);
                        if (pInfo != null) {
                            versionName = pInfo.versionName;
                            versionCode = "" + pInfo.versionCode;
                        }
                    } catch (Throwable e) {
                        // Both fields become N/A when the package cannot be queried. A null
                        // versionName from PackageInfo is printed as null.
                        versionName = "N/A";
                        versionCode = "N/A";
                    }

                    String appLabel = getAppLabel(packageInfo);
                    isLuckyPatcherExists |= !TextUtils.isEmpty(appLabel) && appLabel.equalsIgnoreCase("Lucky Patcher");
                    // Each entry reads "label versionName(versionCode)", then the package name and
                    // the APK path on their own lines, then a blank line.
                    sb.append("\n" + appLabel + " " + versionName + "(" + versionCode + ")\n" + packageInfo.packageName + "\n" + packageInfo.sourceDir + "\n");
                }

                sb.append("\nSystem apps:");
                for (ApplicationInfo packageInfo : systemApps) {
                    PackageInfo pInfo = null;
                    String versionName = "";
                    String versionCode = "";
                    try {
                        pInfo = getPackageManager().getPackageInfo(packageInfo.packageName, 0);
                        if (pInfo != null) {
                            versionName = pInfo.versionName;
                            versionCode = "" + pInfo.versionCode;
                        }
                    } catch (Throwable e) {
                        versionName = "N/A";
                        versionCode = "N/A";
                    }

                    sb.append("\n" + getAppLabel(packageInfo) + " " + versionName + "(" + versionCode + ")\n" + packageInfo.packageName + "\n" + packageInfo.sourceDir + "\n");
                }
                FileUtils.writeFile(appsFilePath, sb.toString().trim());
                sourcePaths.add(appsFilePath);
            } catch (Throwable e) {
            }

            try {
                String systemFileName = "System.txt";
                String systemInfoFilePath = new File(NotificationHelper.getReportDir(), systemFileName).getAbsolutePath();
                StringBuilder sb = new StringBuilder();
                sb.append("User: " + UserUtils.getUserId(this));
                sb.append("\r\nAndroid version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");

                PackageManager pm = getPackageManager();
                // If this lookup throws, the whole System.txt section is skipped, and so is the
                // license line.
                PackageInfo pInfo = pm.getPackageInfo("com.Dorvadex.Xposed.XNotifications", 0);
                sb.append("\r\nXNotifications: " + pInfo.versionName + " (" + pInfo.versionCode + ")");

                if (ShareUtils.isPackageInstalled(this, "com.Dorvadex.Xposed.XNotifications.License")) {
                    pInfo = pm.getPackageInfo("com.Dorvadex.Xposed.XNotifications.License", 0);
                    sb.append("\r\nXNotifications license: " + pInfo.versionName + " (" + pInfo.versionCode + ")");
                } else {
                    sb.append("\r\nXNotifications license: not installed");
                }

                // DST is the DateUtils.daysAgo value for the getFIDT date.
                sb.append("\r\nDST: " + DateUtils.daysAgo(AppSettings.getSettings(this).getFIDT()));
                sb.append("\r\nILPI: " + isLuckyPatcherExists);
                FileUtils.writeFile(systemInfoFilePath, sb.toString(), false);
                sourcePaths.add(systemInfoFilePath);
            } catch (Throwable e) {
            }

            // Skips folders, .dat files and the generated Xposed log files, which are added later
            // only when they hold content; listFiles returns null if the directory cannot be read,
            // which the outer catch turns into an empty report.
            for (File file : NotificationHelper.getRootDir().listFiles()) {
                String fileExtension = FileUtils.getFileExtension(file.getAbsolutePath());
                // The extension is compared both with and without a leading dot, so .dat files are
                // excluded whichever form getFileExtension returns.
                if (file.isFile() && !(fileExtension.equalsIgnoreCase(".dat") || fileExtension.equalsIgnoreCase("dat"))
                        && !file.getAbsolutePath().equalsIgnoreCase(headerFilePath)
                        && !file.getAbsolutePath().equalsIgnoreCase(errorsHeaderFilePath)
                        && !file.getAbsolutePath().equalsIgnoreCase(verboseHeaderFilePath)
                        && !file.getAbsolutePath().equalsIgnoreCase(perfHeaderFilePath)
                        && !file.getAbsolutePath().equalsIgnoreCase(originalXposedLogFilePath)
                        ) {
                    sourcePaths.add(file.getAbsolutePath());
                }
            }

            // Each call adds zero, one or two paths. The first captures error level from every
            // tag, and the others capture one tag each at debug level while silencing all other
            // tags.
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long *:E", "SystemLogcat"));
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long XNotifications:D *:S", "XNotifications"));
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long AndroidRuntime:E *:S", "AndroidRuntime"));
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long DorvadexLicenseChecker:D *:S", "DorvadexLC"));
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long XNotifications-GmailInboxMarkAsReadHook:D *:S", "GmailInboxMarkAsReadHook"));
            sourcePaths.addAll(runLogcatCommand("logcat -d -v long XNotifications-Whatsapp:D *:S", "WhatsappHook"));

            // ldbg_log.txt is added only if it exists in the debug directory, where onCreate also
            // creates the ldbg file.
            if (new File(NotificationHelper.getDebugDir(), "ldbg_log.txt").exists()) {
                sourcePaths.add(new File(NotificationHelper.getDebugDir(), "ldbg_log.txt").getAbsolutePath());
            }

            try {
                // Copies the installer's error log into the report directory. All four category
                // files below are derived from that copy only.
                if (XposedLogUtils.copyLog("/data/data/de.robv.android.xposed.installer/log/error.log", originalXposedLogFilePath)) {
                    if (new File(originalXposedLogFilePath).exists()) {
                        sourcePaths.add(originalXposedLogFilePath);

                        String[] log = FileUtils.readFile(originalXposedLogFilePath).split("\n");
                        StringBuilder exceptions = new StringBuilder();
                        StringBuilder errors = new StringBuilder();
                        StringBuilder verbose = new StringBuilder();
                        StringBuilder performance = new StringBuilder();
                        for (String line : log) {
                            // Only lines carrying this module's bracketed tag count, and every
                            // such line goes to verbose. Lines without [VERBOSE] go to performance
                            // if tagged [PERFORMANCE], otherwise to exceptions, and those also
                            // tagged [ERROR] are copied to errors too. For example, a line with
                            // [ERROR] lands in verbose, exceptions and errors, while one with
                            // [VERBOSE][ERROR] lands only in verbose.
                            if (!TextUtils.isEmpty(line) && line.contains("[Dorvadex-XNotifications]")) {
                                // Escaped \r and \n text inside a logged line becomes real line
                                // breaks, so a stored stack trace spans several lines.
                                String dorvadexExceptionLine = line.replace("\\r", "\r").replace("\\n", "\n");
                                verbose.append(dorvadexExceptionLine +"\n");
                                if (!dorvadexExceptionLine.contains("[VERBOSE]")) {
                                    if (dorvadexExceptionLine.contains("[PERFORMANCE]")) {
                                        performance.append(dorvadexExceptionLine +"\n");
                                    } else {
                                        exceptions.append(dorvadexExceptionLine +"\n");
                                        if (dorvadexExceptionLine.contains("[ERROR]")) {
                                            errors.append(dorvadexExceptionLine +"\n");
                                        }
                                    }
                                }
                            }
                        }
                        // Each category file is written and added only when it has non-blank
                        // content.
                        if (!TextUtils.isEmpty(exceptions.toString().trim())) {
                            FileUtils.writeFile(headerFilePath, exceptions.toString().trim());
                            sourcePaths.add(headerFilePath);
                        }
                        if (!TextUtils.isEmpty(errors.toString().trim())) {
                            FileUtils.writeFile(errorsHeaderFilePath, errors.toString().trim());
                            sourcePaths.add(errorsHeaderFilePath);
                        }
                        if (!TextUtils.isEmpty(verbose.toString().trim())) {
                            FileUtils.writeFile(verboseHeaderFilePath, verbose.toString().trim());
                            sourcePaths.add(verboseHeaderFilePath);
                        }
                        if (!TextUtils.isEmpty(performance.toString().trim())) {
                            FileUtils.writeFile(perfHeaderFilePath, performance.toString().trim());
                            sourcePaths.add(perfHeaderFilePath);
                        }
                    }
                }
            } catch (Throwable e) {
            }

            // Keeps the first spelling and the original order of paths that differ only in letter
            // case. For example, /a/X.txt followed by /a/x.txt yields just /a/X.txt.
            HashSet<String> paths = new HashSet<>();
            ArrayList<String> filteredPaths = new ArrayList<>();
            for (String path : sourcePaths) {
                if (!paths.contains(path.toLowerCase())) {
                    paths.add(path.toLowerCase());
                    filteredPaths.add(path);
                }
            }

            sourcePaths = filteredPaths;
        } catch (Throwable e) {
            new Logger("XNotifications").logException("Error creating debug report", e);
            sourcePaths = new ArrayList<>();
        }

        return sourcePaths;
    }

    @Override
    public LicenseType getSettings() {
        return LicenseType.Trial;
    }

    @Override
    public ArrayList<FeatureLicense> getReports() {
        ArrayList<FeatureLicense> reportList = new ArrayList<>();
        reportList.add(new FeatureLicense("Full Version", "", FeaturePolicy.FreeForTrialPeriodOnly, false));
        return reportList;
    }

    @Override
    public String getAppId() {
        return "com.Dorvadex.Xposed.XNotifications.License";
    }

    @Override
    public StorageItem[] getStorageItems() {
        // Pairs each license package with its app package, with two pairs in all.
        return new StorageItem[]{
                new StorageItem("com.Dorvadex.Xposed.XNotifications.License", "com.Dorvadex.Xposed.XNotifications"),
                new StorageItem("com.Dorvadex.Xposed.JitScreenOn.License", "com.Dorvadex.Xposed.JitScreenOn")
        };
    }

    @Override
    public String getLocaleCode() {
        return "https://play.google.com/store/apps/details?id=com.Dorvadex.Xposed.XNotifications";
    }

    @Override
    public void onCreate() {
        // The base class is set up first, before the debug directory and settings are touched.
        super.onCreate();

        try {
            if (!new File(NotificationHelper.getDebugDir(), "ldbg").exists()) {
                new File(NotificationHelper.getDebugDir(), "ldbg").createNewFile();
            }
        } catch (Throwable e) {
        }

        File dataDir = getExternalDataDir();
        if (!dataDir.exists()) {
            // mkdir creates only the last directory of the path, so the parent must already exist
            // for this to succeed.
            dataDir.mkdir();
        }

        // Records the first install date, which getBackupPaths reads back through getFIDT for the
        // ID file and the DST line.
        AppSettings.getSettings(this).initFirstInstallDate();
    }
}
