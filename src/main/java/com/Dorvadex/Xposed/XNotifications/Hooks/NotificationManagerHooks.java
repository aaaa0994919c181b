/*
 * Intercepts notification posting inside a hooked app process so notifications can be changed,
 * silenced or dropped. hookNotifications stores the package name, hooks Service.startForeground to
 * silence foreground notifications the filter marks hidden, and replaces
 * NotificationManager.notify and every notifyAsUser overload. Those replacements run app-specific
 * hooks through a NotificationHookParams holder, copy any changed tag, id and notification back
 * into the call's arguments, ask NotificationFilter whether to hide the notification, and call the
 * original method only when it isn't hidden. When the module is disabled or the replacement
 * throws, the original method runs instead.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.Dorvadex.Xposed.XNotifications.NotificationFilter;
import com.Dorvadex.Xposed.XNotifications.NotificationFilter.Visibility;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Hooks to system methods to show/hide notifications
 *
 */
public class NotificationManagerHooks {

    /**
     * Set by hookNotifications; being static, every instance and every filter lookup sees the
     * hooked package's name.
     */
    private static String packageName = "";

    private static Object[] EMPTY_ARGS = new Object[0];
    public static Hashtable<String, Pair<Integer,String>> notificationKeys = new Hashtable<>();
    private Logger logger = new XposedLogger("XNotifications");

    /**
     * Runs the app-specific hooks for every package name of the caller.
     * Returns null when a hook hides the notification.
     */
    private Notification applyAppSpecificHooks(NotificationHookParams hookParams) {
        // Gathers up to three names, the hooked package, the context's and the application
        // context's, in a set so that a hook isn't run twice for the same name.
        HashSet<String> packs = new HashSet<>();
        packs.add(packageName);

        if (hookParams.getContext() != null) {
            packs.add(hookParams.getContext().getPackageName());
            if (hookParams.getContext().getApplicationContext() != null)
                packs.add(hookParams.getContext().getApplicationContext().getPackageName());
        }

        for (HookCallback hook : Hook.getAppSpecificHooks()) {
            // check if this specific app is supported
            for (String pack : packs) {
                if (hook.isPackageAllowed(pack)) {
                    hook.handleHookResult(hookParams);

                    // Hidden is checked after each hook call, so the first hook that hides the
                    // notification stops the rest and makes this method return null.
                    if (hookParams.getResult() == Visibility.Hidden)
                        return null;
                }
            }
        }

        // Otherwise returns the notification as the hooks left it, possibly a replaced object.
        return hookParams.getNotification();
    }

    private Context getContextFromManager(Object notificationManager) {
        // Reads the manager's mContext field by reflection; any value that isn't a Context gives
        // null.
        Object mContext = ReflectUtils.getFieldValue(notificationManager, "mContext", "XNotifications");
        if (mContext != null && (mContext instanceof Context)) {
            return (Context) mContext;

        } else
            return null;
    }

    /**
     * Asks a new NotificationFilter under the hooked package name first, then under the context's
     * package, then the application context's, stopping at the first answer other than Nothing.
     * For example, if the hooked name gives Nothing and the context's package gives Hidden, Hidden
     * is returned and the third lookup is skipped.
     */
    private Visibility resolveHiddenResult(Context context, Notification notification, int notificationId, String tag) {
        Visibility result = new NotificationFilter().handleNotification(context, getPackageName(), notification,
                notificationId, tag, true);
        if (result == Visibility.Nothing) {
            result = new NotificationFilter().handleNotification(context, context.getPackageName(), notification,
                    notificationId, tag, true);
            if (result == Visibility.Nothing && context.getApplicationContext() != null)
                result = new NotificationFilter().handleNotification(context, context.getApplicationContext().getPackageName(), notification,
                        notificationId, tag, true);
        }

        return result;
    }

    private String getPackageName() {
        return packageName;
    }

    /**
     * Debug logging only: for each non-null wearable action it appends the title and the
     * RemoteInput count, logs nothing when no such action exists, and swallows every error.
     */
    private void logWearableActions(Notification notification, int notificationId, String tag) {
        Logger wearableLog = new XposedLogger("XNotifications-Wearable");
        try {
            // WearableExtender exists only from API level KITKAT_WATCH onwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Notification.WearableExtender extender = new Notification.WearableExtender(notification);
                if (extender != null) {
                    boolean first = true;
                    StringBuilder actionTranslation = new StringBuilder(getPackageName() + ", tag = " + tag + ", id = " + notificationId);
                    for (Notification.Action action : extender.getActions()) {

                        String remoteInputCount;
                        if (action != null) {
                            first = false;
                            String title = action.title.toString();
                            RemoteInput[] remoteInputs = action.getRemoteInputs();
                            remoteInputCount = String.valueOf(remoteInputs != null ? remoteInputs.length : 0);
                            actionTranslation.append("\\r\\n" + title + ", remote inputs: " + remoteInputCount);
                        }
                    }

                    if (!first)
                        wearableLog.debug(actionTranslation.toString());
                }
            }

        } catch (Throwable throwable) {
            wearableLog.logError("Error in");
        }
    }


    public void hookNotifications(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            packageName = lpparam.packageName;

            // startForeground is hooked before it runs rather than replaced, so a Hidden verdict
            // only silences the notification in place and the service still enters the foreground.
            XposedHelpers.findAndHookMethod(Service.class, "startForeground", int.class, Notification.class, new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        super.beforeHookedMethod(param);

                        if (AppSettings.getXposedReadonlySettings().isAppEnabled()) {
                            int notificationId = ((Integer)param.args[0]).intValue();
                            Notification notification = (Notification)param.args[1];
                            // The hooked Service itself serves as the context, and the tag is null
                            // because startForeground takes none.
                            Context context = (Context)param.thisObject;

                            Visibility result = resolveHiddenResult(context, notification, notificationId, null);
                            if (result == Visibility.Hidden) {
                                NotificationHelper.silenceNotification(notification);
                            }
                        }

                    } catch (Throwable throwable) {
                        logger.logException("Error in Service.startForeground hook", throwable);
                    }

                }
            });


            // notify(String, int, Notification) is replaced entirely; returning without calling
            // the original is how a notification gets dropped.
            XposedHelpers.findAndHookMethod(NotificationManager.class, "notify", String.class, Integer.TYPE, Notification.class, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    try {
                        // With the module disabled the call passes through unchanged.
                        if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
                            try {
                                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                            } catch (Throwable throwable) {
                                logger.logException("Error invoking NotificationManager.notify original method, returning null", throwable);
                                return null;
                            }
                        }

                        String tag = (String) param.args[0];
                        int notificationId = (int) param.args[1];

                        Context context = getContextFromManager(param.thisObject);
                        Notification notification = (Notification) param.args[2];
                        NotificationHookParams hookParams = new NotificationHookParams(param, context, notification, notificationId, tag);

                        // App-specific hooks run before the filter, so the filter judges the
                        // notification, id and tag as the hooks left them.
                        notification = applyAppSpecificHooks(hookParams);
                        if (notification != null) {

                            // Logged with the id and tag as received, before the hook's possibly
                            // changed values are read.
                            logWearableActions(notification, notificationId, tag);
                            tag = hookParams.getTag();
                            // The arguments are overwritten so that the original call posts the
                            // hooked tag, id and notification.
                            param.args[0] = tag;

                            notificationId = hookParams.getNotificationId();
                            param.args[1] = notificationId;

                            param.args[2] = notification;
                            Visibility result = resolveHiddenResult(context, notification, notificationId, tag);

                            // Only a Hidden verdict suppresses the notification; Nothing or any
                            // other value lets the original run.
                            if (result != Visibility.Hidden) {
                                try {
                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                                } catch (Throwable throwable) {
                                    logger.logException("NotificationManager.notify - invoking original method failed, returning null", throwable);
                                    return null;
                                }
                            }
                        }

                    } catch (Throwable t) {
                        // Any failure in the replacement falls back to calling the original with
                        // param.args as they stand at that point, which may already hold hooked
                        // values.
                        logger.logException("NotificationManager.notify - method replacement failed, invoking original method", t);
                        try {
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                        } catch (Throwable originalError) {
                            logger.logException("NotificationManager.notify - invoking original method failed, returning null", originalError);
                            return null;
                        }
                    }

                    // Reached when a hook or the filter hid the notification, so the original
                    // method is never called.
                    return null;
                }
            });

            // hookAllMethods covers every notifyAsUser overload, and the replacement reads args[0]
            // to args[2] as tag, id and notification for whichever overload runs; the flow then
            // matches notify.
            XposedBridge.hookAllMethods(NotificationManager.class, "notifyAsUser", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    try {
                        if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
                            try {
                                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                            } catch (Throwable throwable) {
                                logger.logException("Error invoking NotificationManager.notifyAsUser original method, returning null", throwable);
                                return null;
                            }
                        }

                        String tag = (String) param.args[0];
                        int notificationId = (int) param.args[1];

                        Context context = getContextFromManager(param.thisObject);
                        Notification notification = (Notification) param.args[2];
                        NotificationHookParams hookParams = new NotificationHookParams(param, context, notification, notificationId, tag);

                        notification = applyAppSpecificHooks(hookParams);
                        if (notification != null) {
                            logWearableActions(notification, notificationId, tag);

                            tag = hookParams.getTag();
                            param.args[0] = tag;

                            notificationId = hookParams.getNotificationId();
                            param.args[1] = notificationId;

                            param.args[2] = notification;

                            Visibility result = resolveHiddenResult(context, notification, notificationId, tag);

                            if (result != Visibility.Hidden) {
                                try {
                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                                } catch (Throwable throwable) {
                                    logger.logException("NotificationManager.notifyAsUser - invoking original method failed, returning null", throwable);
                                    return null;
                                }
                            }
                        }

                    } catch (Throwable t) {
                        logger.logException("NotificationManager.notifyAsUser - method replacement failed, invoking original method", t);
                        try {
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                        } catch (Throwable originalError) {
                            logger.logException("NotificationManager.notifyAsUser - invoking original method failed, returning null", originalError);
                            return null;
                        }
                    }

                    return null;
                }
            });

        } catch (Throwable throwable) {
            // A failure while hooking is only logged, and any hooks installed before it stay in
            // place.
            logger.logException("NotificationsHook - Error hooking " + lpparam.packageName, throwable);
        }
    }

}
