/*
 * Records which SystemUI notification features the running system supports, detected by
 * reflection, and stores them as key=value text. getInstance works only inside the
 * com.android.systemui package: it builds one shared instance, runs each detector in turn and
 * writes the result to the dump file. Each detector sets its flags to false on any exception and
 * logs the final value. loadFromFile parses the same text that toString writes, and
 * toDisplayString turns it into HTML-style labelled lines.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Xposed.XNotifications.Constants;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Capabilities {
	private static Logger logger = new Logger("XNotifications");
	
    /**
     * Shared per class loader; getInstance fills it on first call and returns the cached object
     * after that.
     */
    private static Capabilities instance = null;
    private boolean expandAllNotifications = false;
    private boolean adjustHeadsUpTimeout = false;
    /**
     * The only flag that defaults to true, so createDefault and a file without an
     * AdjustHeadsUpAlpha line both report it as supported.
     */
    private boolean adjustHeadsUpAlpha = true;
    private boolean disableHeadsUp = false;
    private boolean disableCancellationOnHeadsUpDismiss = false;
    private boolean manipulateIcons = false;
    private boolean snoozeNotifications = false;
    private boolean animateCollapsePanels = false;
    private boolean displayCustomPopupsInSystemUI = false;

    private Capabilities() {
    }
    
    /**
     * Returns null in any other package. The instance is still returned when saving the file
     * fails, because that error is only logged.
     */
    public static Capabilities getInstance(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!lpparam.packageName.equalsIgnoreCase("com.android.systemui")) {
            return null;
        }

        if (instance != null) {
            return instance;
        }

        instance = new Capabilities();
        detectExpandAllSupport(lpparam.classLoader, instance);
        detectHeadsUpSupport(lpparam.classLoader, instance);
        detectCancellationOnHeadsUpDismissSupport(lpparam.classLoader, instance);
        detectManipulateIconsSupport(lpparam.classLoader, instance);
        detectAnimateCollapsePanelsSupport(lpparam.classLoader, instance);
        detectSnoozeSupport(lpparam.classLoader, instance);

        Capabilities.detectCustomPopupsSupport(lpparam.classLoader, instance);

        try {
            instance.saveToDefaultFile();
        } catch (Throwable ex) {
            logger.logException("Error dumping capabilities", ex);
        }

        return instance;
    }

    /**
     * True only when PhoneStatusBar loads and declares a field named mStatusBarView; the finally
     * block logs the result even after the early return.
     */
    private static void detectCustomPopupsSupport(ClassLoader classLoader, Capabilities instance) {
        try {
            Class<?> phoneStatusBarClass = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");
            Field mStatusBarViewField = ReflectUtils.findField(phoneStatusBarClass, "mStatusBarView");

            if (mStatusBarViewField == null) {
                instance.displayCustomPopupsInSystemUI = false;
                return;
            }

            instance.displayCustomPopupsInSystemUI = true;
        } catch (Throwable ex) {
            logger.logException("Error determining _canDisplayCustomPopupsInSystemUI", ex);
            instance.displayCustomPopupsInSystemUI = false;
        } finally {
            logger.debug("_canDisplayCustomPopupsInSystemUI: " + instance.displayCustomPopupsInSystemUI);
        }
    }

    /**
     * A missing file throws FileNotFoundException to the caller. Closing fstream in finally also
     * releases the reader that wraps it. Flags absent from the file keep their defaults.
     */
    public static Capabilities loadFromFile(String capabilitiesFilePath)
            throws IOException {

        FileInputStream fstream = new FileInputStream(capabilitiesFilePath);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));
            String line;
            Capabilities instance = new Capabilities();

            // readLine strips the CRLF endings that toString writes, so values parse without a
            // trailing "\r".
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                String[] arr = line.split("=");

                // Skips lines that do not split into exactly two parts, e.g. "a=b=c", and also
                // "Key=", because split drops the trailing empty string and leaves one part.
                if (arr.length != 2) {
                    continue;
                }

                String key = arr[0];

                // Keys match whatever their case, and unknown keys are ignored.
                // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" reads
                // as false.
                if (key.equalsIgnoreCase("ExpandAllNotifications")) {
                    instance.expandAllNotifications = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("DisableHeadsUp")) {
                    instance.disableHeadsUp = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("AdjustHeadsUpTimeout")) {
                    instance.adjustHeadsUpTimeout = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("AdjustHeadsUpAlpha")) {
                    instance.adjustHeadsUpAlpha = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("DisableNotificationCancellationOnHeadsUpDismiss")) {
                    instance.disableCancellationOnHeadsUpDismiss = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("SnoozeNotifications")) {
                    instance.snoozeNotifications = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("AnimateCollapsePanels")) {
                    instance.animateCollapsePanels = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("ManipulateIcons")) {
                    instance.manipulateIcons = Boolean.parseBoolean(arr[1]);
                } else if (key.equalsIgnoreCase("DisplayCustomPopupsInSystemUI")) {
                    instance.displayCustomPopupsInSystemUI = Boolean.parseBoolean(arr[1]);
                }
            }
            return instance;
        } finally {
            fstream.close();
        }
    }

    /**
     * Needs two things: BaseStatusBar must have a field of type NotificationListenerService, and
     * ExpandableNotificationRow must have setStatusBarNotification(StatusBarNotification). The row
     * method is only looked up when the field exists.
     */
    private static void detectSnoozeSupport(ClassLoader classLoader, Capabilities instance) {
        try {
            Class<?> statusBarClass = classLoader.loadClass("com.android.systemui.statusbar.BaseStatusBar");
            String notificationListenerField = ReflectUtils.findFieldNameByType(statusBarClass, NotificationListenerService.class);

            Class<?> expandableNotificationRowClass = classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");

            // The method is only looked up when the listener field exists
            instance.snoozeNotifications = notificationListenerField != null
                    && ReflectUtils.findMethod(expandableNotificationRowClass, "setStatusBarNotification", StatusBarNotification.class) != null;

        } catch (Throwable ex) {
            logger.logException("Error determining _canSnoozeNotifications", ex);
            instance.snoozeNotifications = false;

        } finally {
            logger.debug("_canSnoozeNotifications: " + instance.snoozeNotifications);

        }
    }

    /**
     * Supported when PhoneStatusBar has a method named by Constants.COLLAPSE_PANELS_METHOD that
     * takes one int.
     */
    private static void detectAnimateCollapsePanelsSupport(ClassLoader classLoader, Capabilities instance) {
        try {

            Class<?> phoneStatusBarClass = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");
            Method animateCollapsePanelsMethod = ReflectUtils.findMethod(
                    phoneStatusBarClass, Constants.COLLAPSE_PANELS_METHOD, int.class);

            instance.animateCollapsePanels = animateCollapsePanelsMethod != null;

        } catch (Throwable ex) {
            logger.logException("Error determining _canAnimateCollapsePanels", ex);
            instance.animateCollapsePanels = false;
        } finally {
            logger.debug("_canAnimateCollapsePanels: " + instance.animateCollapsePanels);
        }
    }


    /**
     * Delegates the probe to HeadsUpController, and any exception it throws counts as unsupported.
     */
    private static void detectCancellationOnHeadsUpDismissSupport(ClassLoader classLoader, Capabilities instance) {
        try {
            instance.disableCancellationOnHeadsUpDismiss = HeadsUpController.canDisableCancelOnDismiss(classLoader);
        } catch (Throwable ex) {
            logger.logException("Error determining _canDisableNotificationCancellationOnHeadsUpDismiss", ex);
            instance.disableCancellationOnHeadsUpDismiss = false;
        } finally {
            logger.debug("_canDisableNotificationCancellationOnHeadsUpDismiss: " + instance.disableCancellationOnHeadsUpDismiss);
        }
    }

    /**
     * Delegates to IconPackageHelper; any exception counts as unsupported.
     */
    private static void detectManipulateIconsSupport(ClassLoader classLoader, Capabilities instance) {
        try {
            instance.manipulateIcons = IconPackageHelper.canManipulateIcons(classLoader);
        } catch (Throwable ex) {
            logger.logException("Error determining _canManipulateIcons", ex);
            instance.manipulateIcons = false;

        } finally {
            logger.debug("_canManipulateIcons: " + instance.manipulateIcons);
        }
    }

    /**
     * Two separate try blocks, so the alpha probe runs even when the first probe fails. If
     * canDisableHeadsUp throws after canAdjustHeadsUpTimeout succeeded, both flags are reset to
     * false.
     */
    private static void detectHeadsUpSupport(ClassLoader classLoader, Capabilities instance) {

        try {
            instance.adjustHeadsUpTimeout = HeadsUpController.canAdjustHeadsUpTimeout(classLoader);
            instance.disableHeadsUp = HeadsUpController.canDisableHeadsUp(classLoader);
        } catch (Throwable ex) {
            logger.logException("Error determining _canAdjustHeadsUpTimeout & _canDisableHeadsUp", ex);
            instance.disableHeadsUp = false;
            instance.adjustHeadsUpTimeout = false;
        } finally {
            logger.debug("_canAdjustHeadsUpTimeout: " + instance.adjustHeadsUpTimeout + ", _canDisableHeadsUp: " + instance.disableHeadsUp);
        }

        try {
            instance.adjustHeadsUpAlpha = HeadsUpController.canHookHeadsUpView(classLoader);

        } catch (Throwable ex) {
            logger.logException("Error determining _canAdjustHeadsAlpha", ex);
            instance.adjustHeadsUpAlpha = false;
        } finally {
            logger.debug("_canAdjustHeadsUpTimeout: " + instance.adjustHeadsUpTimeout + ", _canDisableHeadsUp: " + instance.disableHeadsUp);
        }
    }

    /**
     * Needs both isUserExpanded() and isSystemExpanded() with no arguments on
     * ExpandableNotificationRow; the second lookup is skipped when the first method is missing.
     */
    private static void detectExpandAllSupport(ClassLoader classLoader, Capabilities instance) {
        try {
            Class<?> expandableNotificationRowClass = classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");
            Method isUserExpandedMethod = ReflectUtils.findMethod(expandableNotificationRowClass, "isUserExpanded");

            instance.expandAllNotifications = isUserExpandedMethod != null
                    && ReflectUtils.findMethod(expandableNotificationRowClass, "isSystemExpanded") != null;
        } catch (Throwable ex) {
            logger.logException("Error determining _canExpandAllNotifications", ex);
            instance.expandAllNotifications = false;

        } finally {
            logger.debug("_canExpandAllNotifications: " + instance.expandAllNotifications);
        }
    }

    /**
     * The file is "Capabilities.txt" in the directory from NotificationHelper.getDumpsDirPath();
     * saveToDefaultFile writes here.
     */
    public static File getCapabilitiesFile() {
        return new File(NotificationHelper.getDumpsDirPath(), "Capabilities.txt");
    }

    public static String getCapabilitiesPath() {
        return getCapabilitiesFile().getAbsolutePath();
    }

    public static Capabilities createDefault() {
        return new Capabilities();
    }

    /**
     * Writes the toString() form, which loadFromFile can read back.
     */
    public void saveToFile(String path)
            throws IOException {
        FileUtils.writeToFile(path, toString());
    }

    public boolean isExpandAllNotifications() {
        return expandAllNotifications;
    }

    public boolean isAdjustHeadsUpAlpha() {
        return adjustHeadsUpAlpha;
    }

    public boolean isAdjustHeadsUpTimeout() {
        return adjustHeadsUpTimeout;
    }

    public boolean isDisableHeadsUp() {
        return disableHeadsUp;
    }

    public boolean isDisableCancellationOnHeadsUpDismiss() {
        return disableCancellationOnHeadsUpDismiss;
    }

    public boolean isManipulateIcons() {
        return manipulateIcons;
    }

    public void saveToDefaultFile()
            throws IOException {

        saveToFile(getCapabilitiesPath());
    }

    /**
     * "\r\n" is replaced before "\n" so each CRLF becomes a single "<br>". The
     * AnimateCollapsePanels and DisplayCustomPopupsInSystemUI lines are removed because toString
     * always ends them with CRLF. Values become Yes/No before the keys are renamed, e.g.
     * "DisableHeadsUp=true\r\n" becomes "Disable HeadsUp: Yes<br>".
     */
    public String toDisplayString() {
        return toString()
                .replace("\r\n", "<br>")
                .replace("\n", "<br>")
                .replace("AnimateCollapsePanels=true<br>", "")
                .replace("AnimateCollapsePanels=false<br>", "")
                .replace("DisplayCustomPopupsInSystemUI=true<br>", "")
                .replace("DisplayCustomPopupsInSystemUI=false<br>", "")
                .replace("=", ": ")
                .replace("true", "Yes")
                .replace("false", "No")
                .replace("ExpandAllNotifications", "Expand all notifications")
                .replace("DisableHeadsUp", "Disable HeadsUp")
                .replace("AdjustHeadsUpTimeout", "Adjust HeadsUp timeout")
                .replace("AdjustHeadsUpAlpha", "Adjust HeadsUp opacity")
                .replace("DisableNotificationCancellationOnHeadsUpDismiss", "Disable notification cancellation on HeadsUp dismiss")
                .replace("SnoozeNotifications", "Snooze notifications")
                .replace("ExpandAllNotifications", "Expand all notifications")
                .replace("ManipulateIcons", "Hide notifications icons");
    }

    /**
     * Writes nine lines in a fixed order, using exactly the keys loadFromFile reads. Each line
     * ends with CRLF except the last, ManipulateIcons, which has no line break.
     */
    @Override
    public String toString() {
        String expandAllNotificationsStr =
                "ExpandAllNotifications="
                        + expandAllNotifications
                        + "\r\n";

        String disableHeadsUpStr =
                "DisableHeadsUp="
                        + disableHeadsUp
                        + "\r\n";

        String adjustHeadsUpTimeoutStr =
                "AdjustHeadsUpTimeout="
                        + adjustHeadsUpTimeout
                        + "\r\n";

        String adjustHeadsUpAlphaStr =
                "AdjustHeadsUpAlpha="
                        + adjustHeadsUpAlpha
                        + "\r\n";

        String disableNotificationCancellationOnHeadsUpDismissStr =
                "DisableNotificationCancellationOnHeadsUpDismiss="
                        + disableCancellationOnHeadsUpDismiss
                        + "\r\n";

        String snoozeNotificationsStr =
                "SnoozeNotifications="
                        + snoozeNotifications
                        + "\r\n";

        String animateCollapsePanelsStr =
                "AnimateCollapsePanels="
                        + animateCollapsePanels
                        + "\r\n";

        String displayCustomPopupsInSystemUIStr =
                "DisplayCustomPopupsInSystemUI="
                        + displayCustomPopupsInSystemUI
                        + "\r\n";

        String manipulateIconsStr =
                "ManipulateIcons="
                        + manipulateIcons;
        
        return 
        	expandAllNotificationsStr +
        	disableHeadsUpStr +
        	adjustHeadsUpTimeoutStr +
        	adjustHeadsUpAlphaStr +
        	disableNotificationCancellationOnHeadsUpDismissStr +
        	snoozeNotificationsStr +
        	animateCollapsePanelsStr +
        	displayCustomPopupsInSystemUIStr +
        	manipulateIconsStr;
    }
}
