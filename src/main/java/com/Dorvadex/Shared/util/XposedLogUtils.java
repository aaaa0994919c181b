package com.Dorvadex.Shared.util;

import java.io.DataOutputStream;
import java.io.File;

public class XposedLogUtils {
    /**
     * Copies a log that lies in another app's data through a root shell, as the logcat dumps are
     * taken. Gives false when no root shell can be started or the copy fails.
     */
    public static boolean copyLog(String source, String destination) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream shell = new DataOutputStream(process.getOutputStream());
            shell.writeBytes("cat '" + source + "' > '" + destination + "'\n");
            shell.writeBytes("chmod 666 '" + destination + "'\n");
            shell.writeBytes("exit\n");
            shell.flush();
            return process.waitFor() == 0 && new File(destination).exists();
        } catch (Throwable e) {
            return false;
        }
    }
}
