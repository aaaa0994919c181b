/*
 * Replaces Notification.Builder.build() in the hooked process so each built notification can be
 * changed before the app receives it. The replacement builds normally, then passes the result
 * through the app-specific hook callbacks, then through the user's redaction rules, and finally
 * may add a big-text style so the notification can expand. Redaction and expansion both edit the
 * app's own builder and call the original build again on it. The hooked package name is static
 * state that hookBuilder sets before installing the hook, and it is always one of the packages
 * used for rule matching.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.HashSet;

/**
 *
 * Provides hook for the Notification.Builder.build() method.
 */
public class NotificationBuilderHooks {

    /**
     * Package of the process being hooked, written by hookBuilder and shared by every instance.
     */
    private static String packageName = "";
    private static String appPackageName = "";

    private static BroadcastReceiver cachedReceiver = null;
    private Logger logger = new XposedLogger("XNotifications");

    /**
     * Applies all app specific hooks.
     */
    private Notification applyAppSpecificHooks(NotificationHookData d) {

        // Collects up to three candidate packages: the hooked process, the context's package and
        // the application context's package. The set drops duplicates, so when all three agree
        // only one remains.
        HashSet<String> packages = new HashSet<String>();
        packages.add(packageName);
        if (d.getContext() != null) {
            packages.add(d.getContext().getPackageName());

            if (d.getContext().getApplicationContext() != null) {
                packages.add(d.getContext().getApplicationContext().getPackageName());
            }
        }

        // A callback runs once for every candidate package it allows, so one that allows two
        // distinct names sees the same data twice. Callbacks change the notification through d,
        // which is why d.getNotification() is returned.
        for (HookCallback c : Hook.getAppSpecificHooks()) {
            for (String p : packages) {
                if (c.isPackageAllowed(p)) {
                    c.handleHookState(d);
                }
            }

        }

        return d.getNotification();
    }

    private Notification redactNotification(AppSettings s, NotificationHookData d) throws Throwable {

        HashSet<String> packages = new HashSet<String>();
        packages.add(packageName);
        if (d.getContext() != null) {
            packages.add(d.getContext().getPackageName());

            if (d.getContext().getApplicationContext() != null) {
                packages.add(d.getContext().getApplicationContext().getPackageName());
            }
        }

        boolean hasChanges;
        Notification.Builder b = d.getBuilder();
        XC_MethodHook.MethodHookParam p;
        Notification n = null;

        for (String pkg : packages) {
            hasChanges = false;
            // build() runs before the app posts with an id or tag, so id 0 and an empty tag stand
            // in for the pre-edit snapshot and the rule lookup.
            NotificationData data = NotificationData.fromNotification(d.getNotification(), 0, "", pkg);

            // hasChanges is reset per package, but b keeps earlier edits because
            // Notification.Builder setters return the same builder.
            for (NotificationRule r : NotificationHelper.getMatchingRules(s, pkg, d.getNotification(), 0, "")) {

                if (!r.getTitleVisibilityAction().getVisible()) {
                    // A hidden title becomes the app's label, for example "New message" turns into
                    // the app name. "Notification" is used when the label lookup throws.
                    String name = "Notification";
                    try {
                        name = ShareUtils.getAppLabel(d.getContext(), pkg);
                    } catch (Throwable e) {
                        // ignore
                    }
                    b = b.setContentTitle(name);
                    hasChanges = true;
                }

                if (!r.getTickerVisibilityAction().getVisible()) {
                    b = b.setTicker("");
                    hasChanges = true;
                }

                if (!r.getContentVisibilityAction().getVisible()) {
                    // Hidden content clears body text, info and subtext, drops any style and large
                    // icon, and on API 21 and above also drops the public version.
                    b = b.setContentInfo("")
                            .setContentText(null)
                            .setContentInfo(null)
                            .setSubText(null)
                            .setStyle(null)
                            .setLargeIcon((Bitmap) null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        b = b.setPublicVersion(null);
                    }
                    hasChanges = true;
                }


            }

            if (hasChanges) {
                p = d.getHookParam();
                // invokeOriginalMethod calls the unhooked build, so rebuilding from the edited
                // builder does not re-enter this replacement.
                n = (Notification) XposedBridge.invokeOriginalMethod(p.method, b, p.args);
                // Saves the pre-redaction content as JSON. The expandable step in hookBuilder
                // reads this key and restores it after its own rebuild.
                n.extras.putString("ORIGINAL_NOTIFICATION_CONTENT_EXTRA", data.toJson().toString());
                // Returns at the first package whose rules changed something, so later candidate
                // packages are not checked.
                return n;
            }

        }
        return d.getNotification();
    }

    private void captureAppPackage(Context context) {
        if (context.getApplicationContext() != null) {
            appPackageName = context.getApplicationContext().getPackageName();
        }

    }

    private void initContext(Object thisObject) {

        Context context = findContext(thisObject);

        if (context != null && context instanceof Context) {
            captureAppPackage(context);
        } else {
            logger.logError("Context for package " + packageName + " is null");
        }
    }

    /**
     * Reads the builder's mContext field by reflection. Returns null when the field is missing,
     * null or not a Context.
     */
    private Context findContext(Object thisObject) {

        Object mContext = ReflectUtils.getFieldValue(thisObject, "mContext", "XNotifications");
        Context context;

        if (mContext != null && mContext instanceof Context) {
            context = (Context) mContext;
        } else {
            context = null;
        }
        return context;
    }

    public void hookBuilder(final XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            packageName = lpparam.packageName;
            XC_MethodHook buildHook = new XC_MethodReplacement() {

                @Override
                protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                    Object result = null;

                    // With the module off, the call passes straight through. If the original build
                    // throws, the error is logged and null is returned instead.
                    if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {

                        try {
                            result = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        } catch (Throwable e) {
                            logger.logException("Error invoking Builder.build original method, returning null", e);
                        }

                        return result;
                    }

                    Notification.Builder b = (Notification.Builder) param.thisObject;

                    // Build the notification, just a normal call
                    Notification notification = (Notification) XposedBridge.invokeOriginalMethod(param.method, param.thisObject, (Object[]) null);

                    // Capture the app package from the builder's context
                    initContext(b);

                    try {
                        Context context = findContext(b);
                        AppSettings s = AppSettings.getXposedReadonlySettings();

                        // Apply the app specific hooks to the notification
                        notification = applyAppSpecificHooks(new NotificationHookData(param, context, notification, b));

                        // Redaction depends on the module being enabled for this context, while
                        // the app-specific hooks above run either way.
                        if (NotificationHelper.isModuleEnabled(context)) {
                            // Redact the notification according to the matching rules
                            notification = redactNotification(s, new NotificationHookData(param, context, notification, b));
                        }

                        // Check if all notifications can be expandable
                        if (s.isAllNotificationsExpandableEnabled() && notification.bigContentView == null) {

                            // Read before rebuilding. The saved content was put on the earlier
                            // Notification's extras, not on the builder, so it is copied onto the
                            // rebuilt one afterwards.
                            String oldContent = notification.extras.getString("ORIGINAL_NOTIFICATION_CONTENT_EXTRA", "");
                            String oldText = NotificationData.getExtraString(notification.extras, Notification.EXTRA_TEXT);
                            if (!TextUtils.isEmpty(oldText)) {

                                // Constructing BigTextStyle with the builder attaches the style to
                                // that builder, so the next original build produces an expandable
                                // notification showing the full text.
                                new Notification.BigTextStyle(b).bigText(oldText);
                                notification = (Notification) XposedBridge.invokeOriginalMethod(param.method, b, param.args);
                                result = notification;
                            }

                            if (!TextUtils.isEmpty(oldContent)) {
                                notification.extras.putString("ORIGINAL_NOTIFICATION_CONTENT_EXTRA", oldContent);
                            }
                        }
                    } catch (Throwable e) {
                        // A failure here is logged and the notification built so far is still
                        // returned to the app.
                        logger.logException("Error hooking builder.build", e);
                    }

                    return notification;
                }
            };

            XposedHelpers.findAndHookMethod(Notification.Builder.class, "build", buildHook);

        } catch (Throwable e) {
            logger.logException("BuilderHooks - Error hooking " + lpparam.packageName, e);
        }

    }
	
	
	
	
	
}
