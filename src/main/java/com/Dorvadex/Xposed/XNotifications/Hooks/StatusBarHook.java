/*
 * Installs Xposed hooks into the SystemUI process that change how notifications behave: rows can
 * be forced clearable and expanded, status-bar icons are pruned by scope and rules, the long-press
 * handler is wrapped, and swipe dismissal is intercepted. hookSystemUi is the entry point; it
 * loads settings, prepares capabilities and class dumps, registers filter extenders, then installs
 * each hook in turn. The BaseStatusBar constructor hook stores the status bar object in a static
 * field, which the updateNotifications hook, the icons receiver, the long-click handlers and the
 * heads-up controller read later. The first non-null Context, from the IconMerger addView hook or
 * from PhoneStatusBar.start, triggers a single system-info dump and the registration of three
 * broadcast receivers, one of which reloads the settings flags that the hooks check on every call.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Shared.util.FileUtils;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.Constants;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.dialogs.RateLimiter;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HistoryManager;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StatusBarHook implements NotificationHooks.NotificationListener {

    /**
     * Set to this object inside hookSystemUi and returned by getInstance, so it stays null until
     * SystemUI has been hooked.
     */
    private static StatusBarHook instance;
    /**
     * Static so the hook callbacks share one status bar; it is assigned only by the BaseStatusBar
     * constructor hook, and every reader before that point sees null.
     */
    private static Object statusBar = null;
    private Logger log = new XposedLogger("XNotifications");
    /**
     * Assigned once by initWithContext from the first non-null context; while it is null no toast
     * is shown and no receiver is registered.
     */
    private Context context = null;
    /**
     * This flag and the three below are overwritten together by loadSettings, at hook time and
     * again on each settings broadcast; hooks read them on every call, so a change takes effect on
     * the next call without re-hooking.
     */
    private boolean enabled;

    private boolean clearHookEnabled;
    private boolean userExpandEnabled;
    /**
     * Filled in hookSystemUi before the constructor hook runs; that hook hands each extender the
     * status bar, and createLongClickListener passes this same list into every long-click handler
     * it builds.
     */
    private ArrayList<NotificationFilterBase> hooks = new ArrayList<>();
    /**
     * When true, handleChildDismissed does not let the heads-up controller consume a swipe first,
     * so the original dismissal always runs.
     */
    private boolean skipDismiss;
    private HeadsUpController headsUpController = new HeadsUpController();
    private BroadcastReceiver specificAppsReceiver = null;
    /**
     * Besides holding the receiver, its null state is the marker registerReceivers checks so that
     * the three receivers are registered only once.
     */
    private BroadcastReceiver iconsReceiver = null;
    private BroadcastReceiver settingsReceiver = null;
    /**
     * Captured by the ViewGroup.addView hook; while it is null, the updateNotifications hook skips
     * all icon filtering.
     */
    private ViewGroup iconMerger = null;
    /**
     * Stays null until hookSystemUi fills it, with a default instance when detection returns
     * nothing; dumpStatusBarClasses saves it when present.
     */
    private Capabilities capabilities = null;

    private View.OnLongClickListener createLongClickListener(
            XC_MethodHook.MethodHookParam param,
            Object longPressListener,
            boolean isSwipeHelperLongPressListener) {
        // Each call builds a new handler from the current static status bar and the shared
        // extender list, so a handler built before the constructor hook runs holds a null status
        // bar.
        return new NotificationLongClickHandler(statusBar, longPressListener, isSwipeHelperLongPressListener, this.hooks);
    }

    /**
     * Full replacement for NotificationStackScrollLayout.onChildDismissed: it may hand the swipe
     * to the heads-up controller, otherwise it runs the original and then reports the removal to
     * the listener service using the stored ranking map.
     */
    private Object handleChildDismissed(XC_MethodHook.MethodHookParam param) {

        // The finally block logs the elapsed time under one label on every exit path, the early
        // returns included.
        RateLimiter limiter = new RateLimiter();
        limiter.markTime();
        try {
            // Only the single-View-argument call on a ViewGroup is handled; any other shape goes
            // straight to the original in the else branch.
            if (param.args != null && param.args.length == 1 && param.args[0] instanceof View &&
                    param.thisObject instanceof ViewGroup) {

                // With the module or the clear hook turned off, the original runs unchanged and
                // its result is returned.
                if (!this.isEnabled() || !this.isClearHookEnabled())
                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                View view = (View) param.args[0];
                // The lookup uses getDeclaredMethod on the view's own runtime class, so if that
                // class does not declare the method itself an exception is thrown and the catch
                // block runs the original instead.
                StatusBarNotification sbn = (StatusBarNotification) (view).getClass().getDeclaredMethod("getStatusBarNotification").invoke(view);

                if (sbn == null) {
                    this.log.logError("StatusBarHook - onChildDismissed - null SBN");
                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                } else {
                    // The heads-up controller gets the first chance; when it reports that it
                    // handled the view, null is returned and the original dismissal never runs.
                    if (!this.isSkipDismiss() && this.headsUpController.dismissHeadsUp(view, sbn)) {
                        return null;
                    }

                    // The original runs before the listener is notified, so the row leaves the
                    // layout first; its return value is kept and passed back on every later path.
                    Object ret = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    // The wrapped notification is looked up by its key; only when both it and its
                    // ranking map are present is the listener service told of the removal, and
                    // otherwise an error is logged.
                    NotificationHooks.WrappedNotification wn = NotificationHooks.getInstance().getWrappedNotification(NotificationHelper.getNotificationKey(sbn));
                    if (wn != null && wn.rankingMap != null) {
                        // Lollipop and later use the two-argument removal callback with the
                        // ranking map; older levels get the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            NotificationHooks.getInstance().getListenerService().onNotificationRemoved(wn.notification, wn.rankingMap);
                            return ret;
                        }
                        NotificationHooks.getInstance().getListenerService().onNotificationRemoved(wn.notification);
                        return ret;
                    }

                    this.log.logError("StatusBarHook - onChildDismissed - null notification pair");
                    return ret;
                }
            } else {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            }
        } catch (Throwable error) {
            // Any failure is logged and the original is tried once more; if that also throws, null
            // is returned so no exception escapes into SystemUI.
            this.log.logException("StatusBarHook - Error in onChildDismissed", error);
            try {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            } catch (Throwable originalError) {
                this.log.logException("StatusBarHook - Error invoking original onChildDismissed", originalError);
                return null;
            }
        } finally {
            limiter.log("onChildDismissed");
        }
    }

    /**
     * Only the first non-null context is kept; later calls do nothing, so the system-info dump and
     * the receiver registration happen once, whichever hook reaches this point first.
     */
    private void initWithContext(Context context) {

        if (this.context == null && context != null) {

            this.context = context;
            // dumpSystemInfo reads the package manager from this.context, so the field must be
            // assigned before this call.
            dumpSystemInfo();
            registerReceivers();
        }
    }

    /**
     * Writes two text files per class into the dumps directory: a short listing built from
     * modifiers, type names and member names, and a full listing built from the reflective
     * toString of each Field and Method.
     */
    private void dumpClass(Class clazz) {

        try {
            StringBuilder sb = new StringBuilder(clazz.getSimpleName());
            StringBuilder sbFull = new StringBuilder(clazz.getSimpleName() + " (Full)");

            sb.append("\r\n").append("\r\n").append("Fields:");
            sbFull.append("\r\n").append("\r\n").append("Fields:");
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                sb.append("\r\n")
                        .append(ReflectUtils.modifiersToString(field))
                        .append(" ")
                        .append(field.getType().getSimpleName())
                        .append(" ")
                        .append(field.getName());
                // The full listing relies on Field.toString, which gives the fully qualified
                // declaration, where the short line above uses only the simple type name.
                sbFull.append("\r\n").append(field);
            }

            sb.append("\r\n").append("\r\n").append("Methods:");
            sbFull.append("\r\n").append("\r\n").append("Methods:");
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                sb.append("\r\n")
                        .append(ReflectUtils.modifiersToString(method))
                        .append(" ")
                        .append(method.getReturnType().getName())
                        .append(" ")
                        .append(method.getName())
                        .append("(");
                // getParameterTypes returns an empty array for a method without parameters, so in
                // that case the loop is skipped and only the parentheses are written.
                if (method.getParameterTypes() != null && method.getParameterTypes().length > 0) {
                    for (int i = 0; i < method.getParameterTypes().length; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(method.getParameterTypes()[i].getName());
                    }
                }
                sb.append(")");
                sbFull.append("\r\n").append(method);
            }

            FileUtils.writeToFile(new File(NotificationHelper.getDumpsDirPath(), clazz.getSimpleName() + ".txt").getAbsolutePath(), sb.toString(), false);
            FileUtils.writeToFile(new File(NotificationHelper.getDumpsDirPath(), clazz.getSimpleName() + "_Full.txt").getAbsolutePath(), sbFull.toString(), false);
        } catch (Throwable e) {
            // A null class makes the first getSimpleName call throw; this check returns quietly
            // instead of calling getSimpleName again while building the log message.
            if (clazz == null) {
                return;
            }
            log.logException("Error dumping " + clazz.getSimpleName(), e);
        }
    }

    private void dumpClassByName(ClassLoader classLoader, final String className)
    {
        try {
            // Loads through SystemUI's own class loader; a missing class is logged and skipped, so
            // the remaining dumps still run.
            Class<?> cls = classLoader.loadClass(className);
            dumpClass(cls);
        } catch (Throwable error){
            log.logException("Error dumping " + className, error);
        }
    }

    public static void callZeroArgMethod(Object object) {
        if (object != null) {
            try {
                // Calls the method named by the constant on the given object, with 0 as its single
                // argument; a null object is ignored, and a failure is logged through a new logger
                // because a static method has no instance logger.
                XposedHelpers.callMethod(object, Constants.COLLAPSE_PANELS_METHOD, 0);
            } catch (Throwable throwable) {
                new XposedLogger("XNotifications").logException("Error calling " + Constants.COLLAPSE_PANELS_METHOD, throwable);
            }
        }
    }

    public static StatusBarHook getInstance() {
        // Returns null until hookSystemUi has run in this process.
        return instance;
    }

    private void hookOnChildDismissed(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            // The class is loaded by its exact name; if it cannot be found, the failure is logged
            // and swipe dismissal keeps its original behaviour.
            Class<?> classOfNotificationStackScrollLayout = lpparam.classLoader.loadClass("com.android.systemui.statusbar.stack.NotificationStackScrollLayout");
            XposedHelpers.findAndHookMethod(classOfNotificationStackScrollLayout, "onChildDismissed", new Object[]{View.class, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) {
                    // The replacement decides whether the original runs at all, which an
                    // after-hook could not do.
                    return handleChildDismissed(param);
                }
            }});
        } catch (Throwable error) {
            log.logException("Error hooking com.android.systemui.statusbar.stack.NotificationStackScrollLayout", error);
        }
    }

    private void dumpStatusBarClasses(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        try {
            // A failure while saving capabilities is swallowed so that the class dumps below still
            // run.
            if (capabilities != null){
                capabilities.saveToDefaultFile();
            }
        } catch (Throwable throwable) {
        }

        // Each dump catches its own errors, so a class missing on this Android build only skips
        // its own two files.
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.BaseStatusBar");
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.phone.PhoneStatusBar");
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.phone.IconMerger");
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.policy.HeadsUpNotificationView");
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.ExpandableNotificationRow");
        dumpClassByName(loadPackageParam.classLoader, "com.android.systemui.statusbar.stack.NotificationStackScrollLayout");
        // StatusBarNotification is a framework class the module can see directly, so no lookup
        // through the class loader is needed.
        dumpClass(StatusBarNotification.class);
        dumpClassByName(loadPackageParam.classLoader, "com.android.internal.statusbar.StatusBarIcon");
    }

    private void hookIconMergerAddView(XC_LoadPackage.LoadPackageParam lpparam) {

        try {
            // The hook covers every addView overload on ViewGroup itself, so it fires for every
            // view group in SystemUI and has to filter by class name; the time limiter logs the
            // cost of each call.
            XposedBridge.hookAllMethods(ViewGroup.class, "addView", new XC_MethodHook() {
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {

                    RateLimiter limiter = new RateLimiter();
                    limiter.markTime();
                    try {
                        super.afterHookedMethod(param);

                        // Only an exact name match, ignoring case, is accepted; a subclass with a
                        // different name would not be captured.
                        if (param.thisObject.getClass().getName().equalsIgnoreCase("com.android.systemui.statusbar.phone.IconMerger")) {
                            // Reassigned on each matching add, so the most recent IconMerger that
                            // received a child is the one used for icon filtering.
                            StatusBarHook.this.iconMerger = (ViewGroup) param.thisObject;
                            initWithContext(((ViewGroup) param.thisObject).getContext());
                        }
                    } catch (Throwable error) {
                        log.logException("Error in ViewGroup.addView hook", error);
                    } finally {
                        limiter.log("add icon");
                    }
                }
            });
        } catch (Throwable error) {
            log.logException("Error hooking IconMerger", error);
        }
    }

    private void hookLongClicker(XC_LoadPackage.LoadPackageParam lpparam) {

        // This call is not wrapped in a try block: if findAndHookMethod cannot find the method it
        // throws, and the exception reaches hookSystemUi's catch, which stops every hook that
        // hookSystemUi would install after this one.
        XposedHelpers.findAndHookMethod(
                "com.android.systemui.statusbar.BaseStatusBar",
                lpparam.classLoader,
                "getNotificationLongClicker",
                new Object[]{
                        new XC_MethodReplacement() {
                            protected Object replaceHookedMethod(final XC_MethodHook.MethodHookParam param) throws Throwable {

                                Object longPressListener;
                                try {
                                    // When the module is disabled, a long toast is shown if a
                                    // context is known, and the original listener is returned
                                    // unchanged.
                                    if (!StatusBarHook.this.isEnabled()) {
                                        try {
                                            if (context != null) {
                                                Toast.makeText(context, "XNotifications trial period has expired", Toast.LENGTH_LONG).show();
                                            }
                                            longPressListener = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                        } catch (Throwable e) {
                                            log.logException("Error invoking getNotificationLongClicker original method, returning null", e);
                                            longPressListener = null;
                                        }
                                    } else {
                                        // The return type's name selects the strategy: a
                                        // SwipeHelper$LongPressListener cannot be swapped for a
                                        // View.OnLongClickListener, so its onLongPress is hooked
                                        // instead.
                                        final boolean isSwipeHelperLongPressListener = ((Method) param.method).getReturnType().getName().equalsIgnoreCase("com.android.systemui.SwipeHelper$LongPressListener");
                                        // The original listener is obtained first, because both
                                        // the wrapping path and the hooking path delegate to it.
                                        Object originalListener = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

                                        if (originalListener instanceof View.OnLongClickListener) {
                                            // An OnLongClickListener is returned as a new wrapping
                                            // handler in place of the original.
                                            longPressListener = createLongClickListener(param, originalListener, isSwipeHelperLongPressListener);
                                        } else {
                                            if (isSwipeHelperLongPressListener) {
                                                final Object finalLongPressListener = originalListener;
                                                // The hook goes on the listener's concrete class, so
                                                // it affects every instance of that class, while the
                                                // original object itself is returned unchanged.
                                                XposedBridge.hookAllMethods(originalListener.getClass(), "onLongPress", new XC_MethodReplacement() {
                                                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam pressParam) throws Throwable {

                                                        // The enabled flag is checked on every press, not
                                                        // when the hook is installed, so turning the module
                                                        // off later restores the original press.
                                                        if (!StatusBarHook.this.isEnabled()) {
                                                            try {
                                                                return XposedBridge.invokeOriginalMethod(pressParam.method, pressParam.thisObject, pressParam.args);
                                                            } catch (Throwable error) {
                                                                StatusBarHook.this.log.logException("Error invoking onLongPress original method, returning null", error);
                                                                return null;
                                                            }
                                                        } else {
                                                            Method onLongPress = (Method) pressParam.method;
                                                            // Parameter types are tested before the args are
                                                            // unboxed, so the Integer casts only run on a (View,
                                                            // int, int) overload, and both values must match for
                                                            // this branch to be taken.
                                                            if (onLongPress.getParameterTypes().length == 3 &&
                                                                    onLongPress.getParameterTypes()[1] == Integer.TYPE &&
                                                                    ((Integer) pressParam.args[1]).intValue() == -1207 &&
                                                                    onLongPress.getParameterTypes()[2] == Integer.TYPE &&
                                                                    ((Integer) pressParam.args[2]).intValue() == -1976) {
                                                                // Marker coordinates: run the original press at the view's center
                                                                View v = (View) pressParam.args[0];
                                                                // The centre uses integer division, so a view 301
                                                                // wide and 120 high is pressed at 150, 60.
                                                                return XposedBridge.invokeOriginalMethod(pressParam.method, pressParam.thisObject, new Object[]{
                                                                        v,
                                                                        v.getWidth() / 2,
                                                                        v.getHeight() / 2
                                                                });
                                                            } else {
                                                                // Any other press builds a new handler over the
                                                                // original listener, and its onLongClick boolean
                                                                // becomes the return value of onLongPress.
                                                                return createLongClickListener(param, finalLongPressListener, isSwipeHelperLongPressListener)
                                                                        .onLongClick(((View) pressParam.args[0]));
                                                            }
                                                        }
                                                    }
                                                });
                                                longPressListener = originalListener;
                                            } else {
                                                // For a return type that fits neither strategy, this
                                                // is logged and the original listener is returned
                                                // without any change.
                                                log.logError("getNotificationLongClicker requires " + ((Method) param.method).getReturnType().getName() + ", returning original");
                                                longPressListener = originalListener;
                                            }
                                        }
                                    }
                                } catch (Throwable error) {
                                    new XposedLogger("XNotifications").logException("Error in getNotificationLongClicker replacement", error);
                                    // On any failure the original method is invoked again; if that
                                    // also throws, the exception leaves this replacement.
                                    longPressListener = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }
                                return longPressListener;
                            }
                        }
                }
        );
    }


    private void hookPhoneStatusBarStart(XC_LoadPackage.LoadPackageParam lpparam) {

        try {
            // Hooks every start overload after it runs, to pick up the context if the IconMerger
            // hook has not supplied one yet.
            Class<?> phoneStatusBarClass = lpparam.classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar");
            XposedBridge.hookAllMethods(phoneStatusBarClass, "start", new XC_MethodHook() {
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    super.afterHookedMethod(param);
                    // mContext is read by reflection; initWithContext ignores it if a context was
                    // already stored.
                    Object mContext = ReflectUtils.getFieldValue(param.thisObject, "mContext", "XNotifications");
                    if (mContext != null && (mContext instanceof Context)) {
                        initWithContext(((Context) mContext));
                        log.verbose("Context found after start method");
                    }
                    // Passes whatever the constructor hook has stored; if that hook has not run,
                    // the controller receives null.
                    headsUpController.setStatusBar(statusBar);
                }
            });
        } catch (Throwable error) {
            log.logException("Error hooking start method", error);
        }
    }

    private void hookBaseStatusBarConstructor(final XC_LoadPackage.LoadPackageParam lpparam) {

        try {
            // After construction it stores the instance statically, initialises NotificationHooks
            // with it, registers this object as a listener, gives the extenders the status bar,
            // and only then hooks updateNotifications.
            XC_MethodHook constructorHook = new XC_MethodHook() {
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    super.afterHookedMethod(param);

                    statusBar = param.thisObject;
                    NotificationHooks.getInstance().init(statusBar);
                    NotificationHooks.getInstance().addListener(StatusBarHook.this);
                    // Only extenders whose result is still null receive the status bar, so a value
                    // set earlier is kept.
                    for (NotificationFilterBase hook : hooks) {
                        if (hook.getResult() == null){
                            hook.setResult(statusBar);
                        }
                    }
                    // hookUpdateNotifications hooks the status bar's runtime class, so it can only
                    // run once an instance exists.
                    hookUpdateNotifications(lpparam);
                }
            };

            Class<?> baseStatusBarClass = lpparam.classLoader.loadClass("com.android.systemui.statusbar.BaseStatusBar");
            // All constructors are hooked, so whichever one SystemUI uses triggers the setup.
            XposedBridge.hookAllConstructors(baseStatusBarClass, constructorHook);

        } catch (Throwable error) {
            log.logException("Error hooking com.android.systemui.statusbar.BaseStatusBar", error);
        }

        try {
            // Installed even if the constructor hook failed; the new handler logs the crash and
            // then passes it to the previous handler, so the default crash behaviour still
            // follows, and when there was no previous handler the crash is only logged.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable throwable) {
                    log.logException("Uncaught Exception in SystemUI", throwable);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            });
            log.debug("Global Uncaught Exception handler set");
        } catch (Throwable th) {
            log.logException("Error setting Uncaught Exception handler in SystemUI", th);
        }
    }

    private void loadSettings() {
        // Reads the read-only settings copy and overwrites all four flags at once; hookSystemUi
        // and the settings receiver call it.
        AppSettings settings = AppSettings.getXposedReadonlySettings();
        this.enabled = settings.isAppEnabled();
        this.userExpandEnabled = settings.isExpandAllNotificationsEnabled();
        this.clearHookEnabled = settings.isAllNotificationsClearableEnabled();
        this.skipDismiss = settings.isNotificationClearedOnHeadsUpDismiss();
    }

    private void hookDisable(XC_LoadPackage.LoadPackageParam lpparam) {

        try {
            // An after-hook on every disable overload that only logs a throwable from the original
            // call; the result is not changed.
            XposedBridge.hookAllMethods(lpparam.classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBar"), "disable",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            super.afterHookedMethod(param);
                            if (param.hasThrowable()) {
                                try {
                                    log.logException("PhoneStatusBar error in disable", param.getThrowable());
                                } catch (Throwable e) {
                                    log.logException("Error dumping disable method throwable", e);
                                }
                            }
                        }
                    });
        } catch (Throwable error) {
            log.logException("Error hooking disable method", error);
        }
    }

    /**
     * Writes System.txt with the Android release and SDK level, the module's package version, the
     * license package version or "not installed", and DateUtils.daysAgo of the value from getFIDT;
     * any failure, such as a missing package, drops the whole dump without logging.
     */
    private void dumpSystemInfo() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Android version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.Dorvadex.Xposed.XNotifications", 0);
            sb.append("\r\n" + "XNotifications: " + info.versionName + " (" + info.versionCode + ")");
            if (ShareUtils.isPackageInstalled(context, "com.Dorvadex.Xposed.XNotifications.License")){
                info = pm.getPackageInfo("com.Dorvadex.Xposed.XNotifications.License", 0);
                sb.append("\r\n" + "XNotifications license: " + info.versionName + " (" + info.versionCode + ")");
            }
            else{
                sb.append("\r\n" + "XNotifications license: not installed");
            }
            sb.append("\r\n" + "DST: " + DateUtils.daysAgo(AppSettings.getXposedReadonlySettings().getFIDT()));

            FileUtils.writeToFile(new File(NotificationHelper.getDumpsDirPath(), "System.txt").getAbsolutePath(), sb.toString(), false);

        } catch (Throwable error) {

        }
    }
    /**
     * After every updateNotifications call, prunes the IconMerger children in two passes: first by
     * the icon scope (exclude all, blacklist or whitelist), then by rules whose icon visibility
     * action is not visible.
     */
    private void hookUpdateNotifications(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            XposedHelpers.findAndHookMethod(statusBar.getClass(), "updateNotifications", new Object[]{
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {

                            RateLimiter limiter = new RateLimiter();
                            limiter.markTime();
                            try {
                                super.afterHookedMethod(param);

                                // Returning early here still runs the finally block, so the timing
                                // is logged even when the module is disabled.
                                if (!StatusBarHook.this.isEnabled())
                                    return;

                                AppSettings settings = AppSettings.getXposedReadonlySettings();
                                // All icon filtering is also gated by
                                // NotificationHelper.isEnabledFor, which is given the stored
                                // context.
                                if (NotificationHelper.isEnabledFor(context, settings)) {

                                    if (iconMerger != null) {
                                        AppScope scope = settings.getNotificationsIconsScope();
                                        // Excluding all applications clears every icon and
                                        // returns, so the rule pass below is skipped.
                                        if (scope == AppScope.ExcludeAllApplications) {
                                            iconMerger.removeAllViews();
                                            return;
                                        }
                                        if (scope == AppScope.ExcludeBlackList) {

                                            ArrayList<String> packages = settings.getNotificationsIconsBlackList();
                                            String packageName;
                                            // The loop runs from the last child down, so
                                            // removeViewAt(i) never shifts a child that has not
                                            // been visited yet: with three icons, removing index 2
                                            // leaves indices 0 and 1 in place.
                                            for (int i = iconMerger.getChildCount() - 1; i >= 0; i--){
                                                packageName = IconPackageHelper.getIconPackageName(iconMerger.getChildAt(i));
                                                // An icon whose package equals any blacklist entry,
                                                // ignoring case, is removed.
                                                for (String pack : packages) {
                                                    if (pack.equalsIgnoreCase(packageName)) {
                                                        iconMerger.removeViewAt(i);
                                                    }
                                                }
                                            }

                                        } else if (scope == AppScope.IncludeWhiteList) {

                                            ArrayList<String> iconsWhitelist = settings.getNotificationsIconsWhiteList();
                                            boolean needToKeepIcon = false;
                                            String packageName;

                                            // An icon stays only if its package matches some
                                            // whitelist entry, so an empty whitelist removes every
                                            // icon.
                                            for (int i = iconMerger.getChildCount() - 1; i >= 0; i--) {

                                                packageName = IconPackageHelper.getIconPackageName(iconMerger.getChildAt(i));
                                                for (String pack : iconsWhitelist) {
                                                    if (pack.equalsIgnoreCase(packageName)) {
                                                        needToKeepIcon = true;
                                                        break;
                                                    }
                                                }

                                                if (!needToKeepIcon) {
                                                    iconMerger.removeViewAt(i);
                                                }

                                                // The flag is reset for each child, so a match on
                                                // one icon never keeps the next one.
                                                needToKeepIcon = false;
                                            }
                                        }

                                        // The rule pass runs on whatever icons remain after the
                                        // scope pass, for every scope except exclude-all.
                                        ArrayList<NotificationRule> rules = settings.getNotificationRules();
                                        Object notification;
                                        View childView;
                                        String packageName;
                                        List<NotificationRule> matchingRules;
                                        for (int i = iconMerger.getChildCount() - 1; i >= 0; i--) {

                                            childView = iconMerger.getChildAt(i);
                                            packageName = IconPackageHelper.getIconPackageName(childView);
                                            try {
                                                // The notification is read by reflection from the
                                                // icon view; a null value skips only that icon, but
                                                // a thrown error ends the pass for all icons not yet
                                                // checked.
                                                notification = ReflectUtils.getFieldValue(childView, "mNotification", "XNotifications");
                                                if (notification == null) {
                                                    log.logError("Got null notification from view of type: " + childView.getClass().getName());
                                                    continue;
                                                }
                                            } catch (Throwable error) {
                                                log.logException("Could not get notification from view of type: " + childView.getClass().getName(), error);
                                                return;
                                            }

                                            // Matching rules are chosen by the icon's package and
                                            // its notification.
                                            matchingRules = NotificationHelper.filterMatchingRules(rules, packageName, (Notification) notification, 0, null);
                                            for (NotificationRule matchingRule : matchingRules) {
                                                // The first matching rule whose icon action is not
                                                // visible removes the icon, and break makes sure the
                                                // same index is not removed a second time.
                                                if (!matchingRule.getIconVisibilityAction().getVisible()) {
                                                    iconMerger.removeViewAt(i);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable error) {
                                log.logException("Error in updateNotifications", error);
                            } finally {
                                limiter.log("updateNotifications");
                            }
                        }
                    }
            });
        } catch (Throwable error) {
            log.logException("Error in hookUpdateNotificationsIcons", error);
        }
    }

    private void registerReceivers() {

        // A non-null context is needed to register; the null iconsReceiver check makes the three
        // registrations happen together and only once.
        if (context != null && iconsReceiver == null) {

            registerIconsReceiver();
            registerSettingsReceiver();
            registerSpecificAppsReceiver();
        }
    }

    private void hookExpandableRow(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            // If this class cannot be loaded, or setStatusBarNotification cannot be found, the
            // outer catch skips every row hook in this method.
            Class<?> c = lpparam.classLoader.loadClass("com.android.systemui.statusbar.ExpandableNotificationRow");
            Class[] clsArr = new Class[]{StatusBarNotification.class};
            // getMethod accepts only public methods, which may be inherited; the hook is then
            // installed by that name with a single StatusBarNotification parameter.
            XposedHelpers.findAndHookMethod(c, c.getMethod("setStatusBarNotification", clsArr).getName(), new Object[]{clsArr[0], new XC_MethodHook() {
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {

                    RateLimiter limiter = new RateLimiter();
                    limiter.markTime();
                    try {
                        super.beforeHookedMethod(param);
                        if (!StatusBarHook.this.isEnabled())
                            return;
                        // In a before-hook there is a throwable only if an earlier hook set one;
                        // in that case, or with null args, the notification is left alone.
                        if (param.args == null || param.hasThrowable()) {
                            return;
                        }

                        StatusBarNotification sbn = (StatusBarNotification) param.args[0];
                        if (StatusBarHook.this.isClearHookEnabled()) {
                            // The notification is marked clearable before the row stores it,
                            // whenever the clear hook is on.
                            NotificationHelper.setClearable(sbn.getNotification(), true);
                        }
                        // Every notification given to a row is saved to history in the background
                        // while the module is enabled.
                        HistoryManager.saveInBackground(sbn);

                    } catch (Throwable error) {

                        log.logException("Error in setSbn", error);

                    } finally {
                        limiter.log("setSbn");
                    }
                }
            }});
            try {
                // Reports a row as user-expanded whenever the module and expand-all are both on;
                // otherwise the original answer is returned.
                XposedHelpers.findAndHookMethod(c, "isUserExpanded", new Object[]{new XC_MethodReplacement() {
                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                        RateLimiter limiter = new RateLimiter();
                        limiter.markTime();
                        try {
                            if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isUserExpandEnabled()) {
                                return true;
                            }
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        } finally {
                            limiter.log("Notification view - IUE");
                        }
                    }
                }});
                XposedHelpers.findAndHookMethod(c, "isUserExpanded", new Object[]{new XC_MethodReplacement() {
                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                        RateLimiter limiter = new RateLimiter();
                        limiter.markTime();
                        try {
                            if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isUserExpandEnabled()) {
                                return true;
                            }
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        } finally {
                            limiter.log("Notification view - IUE");
                        }
                    }
                }});
            } catch (Throwable th) {
                log.logException("Error hooking com.android.systemui.statusbar.ExpandableNotificationRow.isUserExpanded method", th);
                // Returning here also leaves the isSystemExpanded hook and all the clearable hooks
                // below uninstalled.
                return;
            }
            try {
                // Uses the same expand-all gate, so both expansion checks report true together.
                XposedHelpers.findAndHookMethod(c, "isSystemExpanded", new Object[]{new XC_MethodReplacement() {
                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                        RateLimiter limiter = new RateLimiter();
                        limiter.markTime();
                        try {
                            if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isUserExpandEnabled()) {
                                return true;
                            }
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        } finally {
                            limiter.log("Notification view - ISE");
                        }
                    }
                }});
            } catch (Throwable th) {
                log.logException("Error hooking com.android.systemui.statusbar.ExpandableNotificationRow.isSystemExpanded method", th);
                return;
            }
            try {
                // The method is looked up first, so if StatusBarNotification lacks it this hook is
                // skipped instead of throwing.
                if (ReflectUtils.findMethod(StatusBarNotification.class, "isClearable", new Class[0]) != null) {
                    XposedHelpers.findAndHookMethod(StatusBarNotification.class, "isClearable", new Object[]{new XC_MethodReplacement() {
                        protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                            RateLimiter limiter = new RateLimiter();
                            limiter.markTime();
                            try {
                                if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isClearHookEnabled())
                                    return true;
                                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                            } finally {
                                limiter.log("sbn - ic");
                            }
                        }
                    }});
                }
            } catch (Throwable error) {
                log.logException("Error hooking " + StatusBarNotification.class.getSimpleName() + ".isClearable method", error);
            }
            try {
                if (ReflectUtils.findMethod(c, "setClearable", Boolean.TYPE) != null) {
                    // Instead of replacing the method, the argument is forced to true before the
                    // original runs, so the row's own storage logic still executes.
                    XposedHelpers.findAndHookMethod(c, "setClearable", new Object[]{Boolean.TYPE, new XC_MethodHook() {
                        protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                            RateLimiter limiter = new RateLimiter();
                            limiter.markTime();
                            try {
                                super.beforeHookedMethod(param);
                                if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isClearHookEnabled()) {
                                    param.args[0] = true;
                                }
                            } finally {
                                limiter.log("NotificationView - sc");
                            }
                        }
                    }});
                }
            } catch (Throwable th) {
                log.logException("Error hooking com.android.systemui.statusbar.ExpandableNotificationRow.setClearable method", th);
            }
            try {
                // The row-level check returns true under the same gate as the notification-level
                // one, so the two agree.
                if (ReflectUtils.findMethod(c, "isClearable", new Class[0]) != null) {
                    XposedHelpers.findAndHookMethod(c, "isClearable", new Object[]{new XC_MethodReplacement() {
                        @Override
                        protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

                            RateLimiter limiter = new RateLimiter();
                            limiter.markTime();
                            try {
                                if (StatusBarHook.this.isEnabled() && StatusBarHook.this.isClearHookEnabled()) {
                                    return true;
                                } else {
                                    return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                                }
                            } finally {
                                limiter.log("Notification view - ic");
                            }
                        }
                    }});
                }
            } catch (Throwable th) {
                log.logException("Error hooking com.android.systemui.statusbar.ExpandableNotificationRow.isClearable method", th);
            }
        } catch (Throwable error){
            log.logException("Error hooking com.android.systemui.statusbar.ExpandableNotificationRow class", error);
        }
    }

    private void registerSpecificAppsReceiver()
    {
        specificAppsReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                try {
                    // The first app-specific hook that reports it handled the intent ends the
                    // search; if none does, an error is logged.
                    for (HookCallback hookCallback : Hook.getAppSpecificHooks()) {
                        if (hookCallback.shouldHandleIntent(StatusBarHook.this, context, intent))
                        {
                            return;
                        }
                    }
                    StatusBarHook.this.log.logError("No specific hook handles intent");
                } catch (Throwable e) {
                    StatusBarHook.this.log.logException("Error in specific apps hook receiver", e);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.Dorvadex.Xposed.XNotifications_SPECIFIC_APPS_HOOK");
        // Registered on the stored SystemUI context for the module's app-specific action.
        context.registerReceiver(specificAppsReceiver, filter);
    }

    private void registerIconsReceiver(){

        iconsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    if (iconMerger != null) {
                        // Existing icons are cleared first; the reflective updateNotifications
                        // call below then runs through the hooked method, so its after-hook
                        // filters with the current settings.
                        iconMerger.removeAllViews();
                    }

                    // A null statusBar makes getClass throw, and the catch logs it as a refresh
                    // error.
                    Method updateNotificationsIcons = ReflectUtils.findMethod(statusBar.getClass(), "updateNotifications", new Class[0]);
                    if (updateNotificationsIcons == null){
                        log.logError("Could not find updateNotifications method");
                    } else {
                        updateNotificationsIcons.setAccessible(true);
                        updateNotificationsIcons.invoke(statusBar);
                    }
                } catch (Throwable error) {
                    log.logException("Error refreshing icons", error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.Dorvadex.Xposed.XNotifications_NOTIFICATIONS_ICONS_SETTING_CHANGED");
        context.registerReceiver(iconsReceiver, filter);
    }

    private void registerSettingsReceiver(){

        this.settingsReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                try {
                    log.debug("Settings changed broadcast received");
                    // Reloading the flags is enough, because each hook reads them on every call.
                    loadSettings();
                } catch (Throwable e) {
                    log.logException("Error updating settings", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
        context.registerReceiver(this.settingsReceiver, filter);
    }

    private boolean isClearHookEnabled() {
        return clearHookEnabled;
    }

    private boolean isUserExpandEnabled() {
        return userExpandEnabled;
    }

    @Override
    public String getName() {
        return "StatusBarHook";
    }

    @Override
    public void onBeforeNotificationPosted(NotificationHooks.WrappedNotification wrappedNotification) {
    }

    /**
     * Acts only inside the SystemUI package; every step shares one try block, so an exception
     * thrown by any step stops all the steps after it.
     */
    public void hookSystemUi(final XC_LoadPackage.LoadPackageParam lpparam) {

        if (lpparam.packageName.equalsIgnoreCase("com.android.systemui")) {
            log.debug("Hooking systemUI");

            try {
                instance = this;
                loadSettings();
                this.capabilities = Capabilities.getInstance(lpparam);
                // When detection returns nothing, a default set is created and saved so a
                // capabilities file still exists.
                if (this.capabilities == null){
                    log.logError("StatusBarHook - Error determining capabilities");
                    this.capabilities = Capabilities.createDefault();
                    try {
                        capabilities.saveToDefaultFile();
                    } catch (Throwable error){
                        log.logException("Error dumping empty capabilities", error);
                    }
                }
                dumpStatusBarClasses(lpparam);

                // The extenders are added before the constructor hook is installed, so they are
                // already in the list when it hands out the status bar.
                this.hooks.add(new MuteActionsExtender());
                this.hooks.add(new SnoozeExtender());
                this.hooks.add(new CreateRuleActionExtender());

                hookExpandableRow(lpparam);
                hookBaseStatusBarConstructor(lpparam);
                // hookLongClicker lets its errors escape, so if it fails, the hooks below it and
                // the history clear are not reached.
                hookLongClicker(lpparam);
                hookIconMergerAddView(lpparam);
                this.headsUpController.hookHeadsUpDismiss(lpparam);
                this.headsUpController.hookHeadsUpView(lpparam);
                hookOnChildDismissed(lpparam);
                hookPhoneStatusBarStart(lpparam);
                hookDisable(lpparam);
                HistoryManager.clearAll();
                log.debug("Hooking systemUI finished");
            } catch (Throwable error) {
                log.logException("Error hooking SystemUI", error);
            }
        }
    }

    @Override
    public void onAfterNotificationPosted(NotificationHooks.WrappedNotification wrappedNotification) {
    }

    public Object getStatusBar() {
        return statusBar;
    }

    @Override
    public void onBeforeNotificationRemoved(NotificationHooks.WrappedNotification wrappedNotification) {
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onAfterNotificationRemoved(NotificationHooks.WrappedNotification wrappedNotification) {
    }

    @Override
    public void onBeforeNotificationAddedToStatusBar(NotificationHooks.WrappedNotification wn) {
        // Heads-up settings are applied only when the local flag and
        // NotificationHelper.isModuleEnabled both allow it.
        if (this.isEnabled()){
            if (NotificationHelper.isModuleEnabled(this.context)) {
                headsUpController.applyNotificationSettings(wn.notification);
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void onAfterNotificationAddedToStatusBar(NotificationHooks.WrappedNotification wn) {
        // Runs even when the module is disabled, unlike the before-callback, so the restore is not
        // gated by the flags.
        this.headsUpController.restoreHeadsUpFlag();
    }

    public boolean isSkipDismiss() {
        return skipDismiss;
    }
}
