/*
 * Changes how SystemUI shows heads-up notifications, using Xposed hooks and reflection. The static
 * can* probes check which SystemUI classes, fields and methods exist, so callers can choose a
 * strategy before hooking. An instance gets the status bar object through setStatusBar, which
 * finds and caches the mUseHeadsUp flag field and the mHeadsUpNotificationDecay timeout field, and
 * hooks loadDimens to capture SystemUI's default timeout. For each notification,
 * applyNotificationSettings writes the timeout and then may override the flag, and
 * restoreHeadsUpFlag later writes back the saved flag value. Other hooks change the alpha of
 * heads-up rows and reset a dismissed row, through either HeadsUpNotificationView or
 * ExpandableNotificationRow.setHeadsUp.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.service.notification.StatusBarNotification;
import android.view.View;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.dialogs.RateLimiter;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HeadsUpController {

    /**
     * Reflected mUseHeadsUp field of the status bar class, cached by resolveFields. setStatusBar
     * does not reset it, unlike the timeout field.
     */
    private Field useHeadsUpField = null;
    /**
     * Reflected mHeadsUpNotificationDecay field, declared either on the status bar class or on its
     * HeadsUpManager. It is always read and written against headsUpHolder, not statusBar.
     */
    private Field headsUpTimeoutField = null;
    /**
     * Cached "row" field of the entry passed to showNotification, resolved from the class of the
     * first non-null entry.
     */
    private Field rowField;
    /**
     * Cached ExpandableNotificationRow.isHeadsUp; while it is null, isRowHeadsUp returns false.
     */
    private Method isHeadsUpMethod = null;
    /**
     * Set in a finally block, so a failed isHeadsUp lookup is never retried.
     */
    private boolean methodsResolved = false;
    /**
     * Timeout used when the settings value is -1. The loadDimens hook replaces it with the value
     * SystemUI loaded.
     */
    private int defaultTimeout = 10000; // in ms
    /**
     * Fraction from 0 to 1 that the setAlpha hook multiplies into heads-up row alpha. It is set by
     * the setHeadsUp hook and shared by all rows.
     */
    private float alphaFactor = 1.0f;
    /**
     * The mUseHeadsUp value read just before it was overridden; restoreHeadsUpFlag writes it back.
     */
    private boolean useHeadsUpValue = true;
    /**
     * True only after updateHeadsUpFlag has overwritten a flag that was true; restoreHeadsUpFlag
     * clears it.
     */
    private boolean flagOverridden = false;
    private Logger log = new XposedLogger("XNotifications");
    private Object statusBar = null;
    private Object headsUpHolder = null; // can be assigned either to statusBar or to HeadsUpManager
    /**
     * Row most recently removed by dismissHeadsUp. The setHeadsUpShowing(false) hook resets its
     * position and alpha, then clears it.
     */
    private View headsUpRow = null;

    /**
     * Returns true only when PhoneStatusBar loads, has addNotification and declares mUseHeadsUp. A
     * throwable is logged and gives false.
     */
    public static boolean canDisableHeadsUp(ClassLoader classLoader) {
        boolean result = false;
        try {
            Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");

            if (ReflectUtils.hasMethod(cls, "addNotification")) {
                result = ReflectUtils.findField(cls, "mUseHeadsUp") != null;
            }
        } catch (Throwable e) {
            new XposedLogger("XNotifications").logException("Error determining canDisableHeadsUp", e);
        }

        return result;
    }

    /**
     * Checks the two places resolveFields later searches: PhoneStatusBar itself, then
     * HeadsUpManager. The fallback is only tried when PhoneStatusBar has addNotification but no
     * decay field. Any throwable is logged and gives false.
     */
    public static boolean canAdjustHeadsUpTimeout(ClassLoader classLoader) {
        boolean result = false;
        Logger log = new XposedLogger("XNotifications");
        try {
            Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");

            if (ReflectUtils.hasMethod(cls, "addNotification")) {
                result = ReflectUtils.findField(cls, "mHeadsUpNotificationDecay") != null;
                if (result) {
                    log.debug("Headsup is controlled by status bar");
                } else {
                    cls = classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpManager");
                    result = ReflectUtils.findField(cls, "mHeadsUpNotificationDecay") != null;
                    if (result) {
                        log.debug("Headsup is controlled by headsup manager");
                    }
                }
            }
        } catch (Throwable e) {
            log.logException("Error determining canAdjustHeadsUpTimeout", e);
        }

        return result;
    }

    /**
     * Delegates to the app's heads-up scope plus its white and black lists.
     */
    private boolean shouldShowHeadsUp(String packageName, AppSettings settings) {
        return NotificationHelper.matchesScope(packageName, settings.getHeadsUpScope(), settings.getHeadsUpWhiteList(), settings.getHeadsUpBlackList());
    }

    /**
     * Each field is resolved once and cached (the timeout once per status bar); nothing is
     * resolved while statusBar is null.
     */
    private void resolveFields() {
        if (statusBar != null) {
            if (useHeadsUpField == null) {
                try {
                    useHeadsUpField = ReflectUtils.findField(statusBar.getClass(), "mUseHeadsUp");
                    // If findField returned null, this throws and the error is logged. The field
                    // stays null, so the next call searches again.
                    useHeadsUpField.setAccessible(true);
                } catch (Throwable e) {
                    log.logException("Error getting headsup flag field", e);
                }
            }

            if (headsUpTimeoutField == null) {
                try {
                    headsUpTimeoutField = ReflectUtils.findField(statusBar.getClass(), "mHeadsUpNotificationDecay");
                    if (headsUpTimeoutField != null) {
                        // The status bar itself holds the timeout, so setHeadsUpTimeout writes
                        // into the status bar instance.
                        headsUpHolder = statusBar;
                    } else {
                        // Try look in HeadsUpManager field
                        Field f = ReflectUtils.findField(statusBar.getClass(), "mHeadsUpManager");
                        if (f != null) {
                            f.setAccessible(true);
                            // The holder becomes the HeadsUpManager instance read from the status
                            // bar. If that instance is null, getClass throws and the error is
                            // logged.
                            headsUpHolder = f.get(statusBar);
                            headsUpTimeoutField = ReflectUtils.findField(headsUpHolder.getClass(), "mHeadsUpNotificationDecay");
                        }
                    }
                    // When neither location declares the field, this throws on null and logs.
                    // headsUpTimeoutField stays null, and the search repeats on the next call.
                    headsUpTimeoutField.setAccessible(true);
                } catch (Throwable e) {
                    log.logException("Error getting headsup timeout field", e);
                }
            }
        }
    }

    private boolean isModuleActive() {
        return StatusBarHook.getInstance() != null && StatusBarHook.getInstance().isEnabled();
    }

    /**
     * Starts as true. First it requires HeadsUpNotificationView with dismiss and releaseAndClose,
     * the two methods hookDismiss relies on. If that class cannot be loaded, it instead requires
     * HeadsUpManager with removeNotification and setHeadsUpGoingAway. It gives false only when a
     * method is missing or the fallback lookup throws.
     */
    public static boolean canDisableCancelOnDismiss(ClassLoader classLoader) {
        boolean result = true;
        try {
            Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpNotificationView");
            result = ReflectUtils.findMethod(cls, "dismiss") != null;

            // Check that we can prevent the dismiss from clearing the notification
            if (result) {
                result = ReflectUtils.findMethod(cls, "releaseAndClose") != null;
            }
        } catch (Throwable e) {
            try {
                Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpManager");
                result = ReflectUtils.hasMethod(cls, "removeNotification");
                if (result) {
                    result = ReflectUtils.hasMethod(cls, "setHeadsUpGoingAway");
                }
            } catch (Throwable fallbackError) {
                new XposedLogger("XNotifications").logException("Error determining _canDisableNotificationCancellationOnHeadsUpDismiss", fallbackError);
                result = false;
            }
        }

        return result;
    }

    /**
     * Mirrors the branch taken by hookHeadsUpView: HeadsUpNotificationView.showNotification, or
     * else ExpandableNotificationRow.setHeadsUp.
     */
    public static boolean canHookHeadsUpView(ClassLoader classLoader) {
        boolean result;
        try {
            Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpNotificationView");
            result = ReflectUtils.hasMethod(cls, "showNotification");
        } catch (Throwable e) {
            // This might be Marshmallow, try hooking on a different level
            try {
                Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");
                result = ReflectUtils.hasMethod(cls, "setHeadsUp");
            } catch (Throwable fallbackError) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Resolved once, from the first non-null entry. On failure the field is left null, so the next
     * entry tries again.
     */
    private void resolveRowField(Object row) {
        if (row != null && rowField == null) {
            try {
                rowField = ReflectUtils.findField(row.getClass(), "row");
                rowField.setAccessible(true);
            } catch (Throwable e) {
                log.logException("Error getting headsup row field", e);
                rowField = null;
            }
        }
    }

    /**
     * Uses the class loader of the first call only; later calls reuse the cached result.
     */
    private void resolveIsHeadsUpMethod(ClassLoader classLoader) {
        if (!methodsResolved) {
            try {
                Class<?> cls = classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");
                isHeadsUpMethod = ReflectUtils.findMethod(cls, "isHeadsUp");
            } catch (Throwable e) {
                isHeadsUpMethod = null;
            } finally {
                methodsResolved = true;
            }
        }
    }


    /**
     * Restores the heads up flag, if it had earlier been overridden
     */
    public void restoreHeadsUpFlag() {
        // Does nothing unless a flag was overridden. The finally block clears flagOverridden even
        // if both writes fail, so a failed restore is not repeated.
        if (flagOverridden) {
            try {
                if (useHeadsUpField != null) {
                    try {
                        if (!useHeadsUpField.isAccessible()) {
                            useHeadsUpField.setAccessible(true);
                        }

                        // Writes back the value saved in updateHeadsUpFlag. The return skips the
                        // by-name fallback below.
                        useHeadsUpField.setBoolean(statusBar, useHeadsUpValue);
                        return;
                    } catch (Throwable e) {
                        log.logException("Error setting headsup flag using reflection", e);
                    }
                }

                // We fail to get or set the value using reflection, lets try this instead
                // This will throw an exception if it fails
                XposedHelpers.setBooleanField(statusBar, "mUseHeadsUp", useHeadsUpValue);
            } catch (Throwable e) {
                log.logException("Error setting mUseHeadsUp value", e);
            } finally {
                flagOverridden = false;
            }
        }
    }

    /**
     * Sets the heads up timeout, in ms
     *
     * @param timeout the new timeout, in ms
     */
    public void setHeadsUpTimeout(int timeout) {
        // Resolves the fields first, because setStatusBar resets the timeout field.
        resolveFields();
        if (headsUpTimeoutField != null) {
            try {
                if (!headsUpTimeoutField.isAccessible()) {
                    headsUpTimeoutField.setAccessible(true);
                }

                // Writes into headsUpHolder, which is either the status bar or its HeadsUpManager.
                headsUpTimeoutField.setInt(headsUpHolder, timeout);
                return;
            } catch (Throwable e) {
                log.logException("Error setting headsup timeout using reflection", e);
            }
        }

        // We fail to get or set the value using reflection, lets try this instead
        // This will throw an exception if it fails
        XposedHelpers.setIntField(headsUpHolder, "mHeadsUpNotificationDecay", timeout);
    }

    /**
     * Sets the heads up flag, if heads up is disabled and check whether the notification should create a heads up.
     *
     * @param sbNotification the notification being added
     */
    public void applyNotificationSettings(StatusBarNotification sbNotification) {
        // Settings are read once and shared by both steps. If the timeout step throws, the flag
        // update does not run.
        AppSettings settings = AppSettings.getXposedReadonlySettings();
        applyTimeoutSetting(settings);
        updateHeadsUpFlag(sbNotification, settings);
    }

    /**
     * A notification is kept out of heads-up when its extras carry
     * IS_NOTIFICATION_HEADS_UP_DISABLED as true, or when its package is outside the heads-up
     * scope. The flag is only overwritten while SystemUI has it set to true, so this never turns
     * heads-up on. For example, with the flag true and the package out of scope, it saves true,
     * writes false and sets flagOverridden, and restoreHeadsUpFlag writes true back.
     */
    public void updateHeadsUpFlag(StatusBarNotification sbNotification, AppSettings settings) {
        resolveFields();
        boolean disableHeadsUp = false;
        if (sbNotification.getNotification().extras != null) {
            disableHeadsUp = sbNotification.getNotification().extras.getBoolean("IS_NOTIFICATION_HEADS_UP_DISABLED");
        }

        boolean useHeadsUp = true;
        if (disableHeadsUp || !shouldShowHeadsUp(sbNotification.getPackageName(), settings)) {
            useHeadsUp = false;
        }

        try {
            if (useHeadsUpField != null) {
                try {
                    if (!useHeadsUpField.isAccessible()) {
                        useHeadsUpField.setAccessible(true);
                    }

                    // Saves the current value before any write, so restoreHeadsUpFlag can return
                    // to it.
                    useHeadsUpValue = useHeadsUpField.getBoolean(statusBar);
                    if (useHeadsUpValue) {
                        useHeadsUpField.setBoolean(statusBar, useHeadsUp);
                        flagOverridden = true;
                    }
                    // Returns even when the flag was already false, so the by-name fallback runs
                    // only after a reflection failure.
                    return;
                } catch (Throwable e) {
                    log.logException("Error setting headsup flag using reflection", e);
                }
            }

            // We fail to get or set the value using reflection, lets try this instead
            // This will throw an exception if it fails
            useHeadsUpValue = XposedHelpers.getBooleanField(statusBar, "mUseHeadsUp");
            if (useHeadsUpValue) {
                XposedHelpers.setBooleanField(statusBar, "mUseHeadsUp", useHeadsUp);
                flagOverridden = true;
            }
        } catch (Throwable e) {
            log.logException("Error setting mUseHeadsUp value", e);
        }
    }

    /**
     * Applies the configured heads up timeout.
     */
    public void applyTimeoutSetting(AppSettings settings) {
        // Times the call for logging; the timer is logged in the finally block even when an
        // exception propagates.
        RateLimiter limiter = new RateLimiter();
        limiter.markTime();
        try {
            // in seconds
            int timeout = settings.getHeadsUpTimeout();
            // The settings value is in seconds. -1 selects defaultTimeout, which is already in ms.
            // Integer.MAX_VALUE is passed unchanged, because multiplying it by 1000 would overflow
            // an int. Other values are scaled, so 5 becomes 5000 ms.
            if (timeout == -1) {
                setHeadsUpTimeout(defaultTimeout);
            } else if (timeout == Integer.MAX_VALUE) {
                setHeadsUpTimeout(timeout);
            } else {
                // in ms
                setHeadsUpTimeout(timeout * 1000);
            }
        } finally {
            limiter.log("applyHeadsupTimeout");
        }
    }

    /**
     * A failure to load HeadsUpNotificationView is swallowed and only selects the path: hook
     * showNotification when the class exists, otherwise hook row alpha.
     */
    public void hookHeadsUpView(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> cls = null;
        try {
            cls = lpparam.classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpNotificationView");
        } catch (Throwable e) {
        }

        if (cls != null) {
            hookShowNotification(cls);
        } else {
            log.debug("HeadsUpNotificationView class not found, trying Marshmallow implementation");
            hookRowAlpha(lpparam);
        }
    }

    /**
     * Replaces dismiss completely. The original runs when the module is inactive, when
     * notifications are not enabled, when the settings ask to clear the notification on dismiss,
     * or when anything throws. Otherwise releaseAndClose is called with the same arguments in
     * place of the original.
     */
    private void hookDismiss(Class<?> cls) {
        try {
            XposedHelpers.findAndHookMethod(cls, "dismiss", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                    RateLimiter limiter = new RateLimiter();
                    limiter.markTime();
                    try {
                        if (!isModuleActive()) {
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        }

                        AppSettings settings = AppSettings.getXposedReadonlySettings();
                        if (!NotificationHelper.isEnabledFor(StatusBarHook.getInstance().getContext(), settings) || settings.isNotificationClearedOnHeadsUpDismiss()) {
                            // Behave normally and clear the notification if not enabled
                            // or if the notification is set to be cleared on dismiss
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        }

                        return XposedHelpers.callMethod(param.thisObject, "releaseAndClose", param.args);
                    } catch (Throwable e) {
                        log.logException("Error replacing call to dismiss, invoking original", e);
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    } finally {
                        limiter.log("Headsup dismiss");
                    }
                }
            });
        } catch (Throwable e) {
            log.logException("Error hooking HeadsUpNotificationView.dismiss", e);
        }
    }

    private void hookShowNotification(Class<?> cls) {
        try {
            // hookAllMethods covers every showNotification overload. The hook runs before the
            // original, so the alpha is set before SystemUI shows the entry.
            XposedBridge.hookAllMethods(cls, "showNotification", new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    super.beforeHookedMethod(param);
                    onShowNotification(param);
                }
            });
        } catch (Throwable e) {
            log.logException("Error hooking HeadsUpNotificationView.showNotification", e);
        }
    }

    /**
     * A heads up notification is being shown, perform any updating in response
     *
     * @param param the param for the current method hook
     */
    private void onShowNotification(XC_MethodHook.MethodHookParam param) {
        RateLimiter limiter = new RateLimiter();
        limiter.markTime();

        try {
            if (!isModuleActive()) {
                return;
            }

            AppSettings settings = AppSettings.getXposedReadonlySettings();
            if (!NotificationHelper.isEnabledFor(StatusBarHook.getInstance().getContext(), settings)) {
                return;
            }

            if (param.args != null && param.args.length != 0 && param.args[0] != null) {
                Object newEntry = param.args[0];
                // Handle transparency
                float alpha = AppSettings.getXposedReadonlySettings().getHeadsUpAlpha();
                alpha = Math.max(0, alpha);
                alpha = Math.min(100, alpha);
                alpha = alpha / 100.0f;
                if (alpha == 1.0f) {
                    // Don't do anything
                    return;
                }

                Object row = null;
                resolveRowField(newEntry);
                if (rowField != null) {
                    try {
                        if (!rowField.isAccessible()) {
                            rowField.setAccessible(true);
                        }

                        row = rowField.get(newEntry);
                    } catch (Throwable e) {
                        log.logException("Error getting row from headsup using reflection", e);
                        row = null;
                    }
                }

                // By-name fallback when the cached field is missing or reading it failed.
                if (row == null) {
                    row = ReflectUtils.getFieldValue(newEntry, "row", "XNotifications");
                }

                if (row != null && row instanceof View) {
                    ((View) row).setAlpha(alpha);
                } else {
                    log.logError("row not found in headsup");
                }
            }
        } catch (Throwable e) {
            log.logException("Error in com.android.systemui.statusbar.policy.HeadsUpNotificationView.showNotification", e);
        } finally {
            limiter.log("heads up show notification");
        }
    }

    /**
     * Requires a non-null statusBar; setStatusBar only calls it then. After SystemUI loads its
     * dimensions, the decay read from the holder becomes defaultTimeout, so a setting of -1
     * restores SystemUI's own value. Each new non-null status bar adds another hook.
     */
    private void hookLoadDimens() {
        XposedHelpers.findAndHookMethod(statusBar.getClass(), "loadDimens", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    super.afterHookedMethod(param);
                    resolveFields();
                    defaultTimeout = XposedHelpers.getIntField(headsUpHolder, "mHeadsUpNotificationDecay");
                } catch (Throwable e) {
                    log.logException("Error hooking loadDimens", e);
                }
            }
        });
    }

    /**
     * Installs two cooperating hooks. setHeadsUp(true) computes alphaFactor and calls
     * setAlpha(1.0f) on the row. Every View.setAlpha call then checks whether the view is a
     * heads-up ExpandableNotificationRow and scales its argument. For example, with a factor of
     * 0.6, SystemUI's setAlpha(0.5f) becomes 0.3.
     */
    private void hookRowAlpha(XC_LoadPackage.LoadPackageParam lpparam) {
        // This is 6.x (Marshmallow)
        try {
            // Scale the alpha of rows showing as heads up
            XposedHelpers.findAndHookMethod(View.class, "setAlpha", float.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    super.beforeHookedMethod(param);
                    try {
                        View view = (View) param.thisObject;
                        // Compares the exact class name, so subclasses of
                        // ExpandableNotificationRow are not scaled. The name check comes first, so
                        // isRowHeadsUp runs only for such rows.
                        if (view.getClass().getName().equalsIgnoreCase("com.android.systemui.statusbar.ExpandableNotificationRow") && isRowHeadsUp(view.getClass().getClassLoader(), view)) {
                            float alpha = (float) param.args[0];
                            alpha = alpha * alphaFactor;
                            param.args[0] = alpha;
                        }
                    } catch (Throwable e) {
                        log.logException("Error in View.setAlpha", e);
                    }
                }
            });

            // When headsup is displayed
            Class<?> cls = lpparam.classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");
            if (ReflectUtils.hasMethod(cls, "setHeadsUp")) {
                XposedHelpers.findAndHookMethod(cls, "setHeadsUp", boolean.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        super.afterHookedMethod(param);
                        try {
                            if (param.args == null || param.args.length == 0 || param.args[0] == null) {
                                return;
                            }

                            boolean headsUp = (boolean) param.args[0];
                            if (!headsUp) {
                                return;
                            }

                            if (!isModuleActive()) {
                                return;
                            }

                            AppSettings settings = AppSettings.getXposedReadonlySettings();
                            if (!NotificationHelper.isEnabledFor(StatusBarHook.getInstance().getContext(), settings)) {
                                return;
                            }

                            // Handle transparency
                            float alpha = AppSettings.getXposedReadonlySettings().getHeadsUpAlpha();
                            // Same clamp as in onShowNotification: a setting of 40 gives 0.4.
                            alphaFactor = Math.max(0, alpha);
                            alphaFactor = Math.min(100, alphaFactor);
                            alphaFactor = alphaFactor / 100.0f;
                            // Forcing setAlpha(1.0f) sends the row through the setAlpha hook,
                            // which turns it into alphaFactor. A factor of 1 leaves the row alone.
                            if (alphaFactor != 1.0f) {
                                ((View) param.thisObject).setAlpha(1.0f);
                            }
                        } catch (Throwable e) {
                            log.logException("Error in View.setAlpha", e);
                        }
                    }
                });
            } else {
                log.logError("Method setHeadsUp not found on ExpandableNotificationRow class");
            }
        } catch (Throwable e) {
            log.logException("Error hooking headsup alpha", e);
        }
    }

    /**
     * Acts only when the object changes. A null status bar is stored, but nothing is resolved or
     * hooked; the cached flag field is kept.
     */
    public void setStatusBar(Object statusBar) {
        if (this.statusBar != statusBar) {
            this.statusBar = statusBar;
            // The timeout's holder is this status bar or its HeadsUpManager, so it is found again.
            headsUpTimeoutField = null;

            if (statusBar != null) {
                resolveFields();
                hookLoadDimens();
            }
        }
    }

    /**
     * Acts only on rows that are currently heads-up. mHeadsUpManager is read from the status bar
     * on every call, and the notification is removed by its key. The row is remembered so the
     * setHeadsUpShowing(false) hook can reset it. Returns false when the row is not heads-up, when
     * there is no manager, or when the removal throws.
     */
    public boolean dismissHeadsUp(View notificationRow, StatusBarNotification sbNotification) {
        boolean dismissed = false;
        if (isRowHeadsUp(notificationRow.getClass().getClassLoader(), notificationRow)) {
            Object headsUpManager = ReflectUtils.getFieldValue(statusBar, "mHeadsUpManager", "XNotifications");
            if (headsUpManager != null) {
                try {
                    XposedHelpers.callMethod(headsUpManager, "removeNotification", NotificationHelper.getNotificationKey(sbNotification));
                    dismissed = true;
                    headsUpRow = notificationRow;
                } catch (Throwable e) {
                    log.logException("Error removing headsup notification", e);
                }
            }
        }

        return dismissed;
    }

    public boolean isRowHeadsUp(ClassLoader classLoader, View row) {
        if (row != null) {
            try {
                resolveIsHeadsUpMethod(classLoader);
                // The declaring-class check makes views of other classes return false without
                // invoking the method.
                if (isHeadsUpMethod != null && isHeadsUpMethod.getDeclaringClass().isAssignableFrom(row.getClass())) {
                    if ((boolean) isHeadsUpMethod.invoke(row)) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                log.logException("Error calling isHeadsup", e);
            }
        }

        return false;
    }

    /**
     * With HeadsUpNotificationView present, dismiss is replaced. Otherwise
     * StatusBarWindowManager.setHeadsUpShowing is hooked to restore the row removed by
     * dismissHeadsUp once heads-up stops showing.
     */
    public void hookHeadsUpDismiss(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> cls = null;
        try {
            cls = lpparam.classLoader.loadClass("com.android.systemui.statusbar.policy.HeadsUpNotificationView");
        } catch (Throwable e) {
        }

        if (cls != null) {
            hookDismiss(cls);
        } else {
            log.debug("HeadsUpNotificationView class not found, trying Marshmallow implementation");
            try {
                cls = lpparam.classLoader.loadClass("com.android.systemui.statusbar.phone.StatusBarWindowManager");
                XposedHelpers.findAndHookMethod(cls, "setHeadsUpShowing", boolean.class, new XC_MethodHook() {

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        super.afterHookedMethod(param);

                        if (!(boolean) param.args[0]) {
                            // The row's translation and alpha are reset only when StatusBarHook
                            // exists, is not skipping dismiss, and a row was remembered.
                            if (StatusBarHook.getInstance() != null && !StatusBarHook.getInstance().isSkipDismiss() && headsUpRow != null
                                    && !(boolean) param.args[0]) {
                                // Move the row back into place
                                headsUpRow.setTranslationX(0);
                                headsUpRow.setAlpha(1);
                            }

                            // Cleared on every hide, even when the reset was skipped, so a stale
                            // row is never reset later.
                            headsUpRow = null;
                        }
                    }
                });
            } catch (Throwable e) {
                log.logException("Error hooking StatusBarWindowManager.setHeadsUpShowing", e);
            }
        }
    }
}
