package com.Dorvadex.Xposed.XNotifications.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Starts the module once as the Xposed host would, in the process of an app "com.example.chat",
 * and prints what becomes of two notifications that app posts. Not part of the normal test run:
 * mvn -q -B test -Dtest=ModuleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test
    public void startTheModule() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        XposedBridge.unhookAll();

        // The host reads the entry class from the module's assets and calls its start methods.
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("xposed_init")))) {
            entry = in.readLine().trim();
        }
        Object module = Class.forName(entry).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = context.getPackageCodePath();
        ((IXposedHookZygoteInit) module).initZygote(startup);
        XC_LoadPackage.LoadPackageParam app = new XC_LoadPackage.LoadPackageParam();
        app.packageName = "com.example.chat";
        app.classLoader = getClass().getClassLoader();
        ((IXposedHookLoadPackage) module).handleLoadPackage(app);
        System.out.println("Module " + entry + " loaded into " + app.packageName);

        // The user's rule, as the settings screens store it.
        NotificationRule rule = new NotificationRule();
        rule.setName("Secrets");
        rule.getTitleFilter().setText("secret");
        rule.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        ArrayList<NotificationRule> rules = new ArrayList<>();
        rules.add(rule);
        AppSettings.getSettings(context).setNotificationRules(rules);
        System.out.println("Rule: hide notifications whose title contains \"secret\"");

        // The app posts two notifications; the hooked NotificationManager.notify decides.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Method notify = NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class);
        String[] titles = {"Lunch at noon?", "The secret plan"};
        for (int id = 1; id <= titles.length; id++) {
            Notification n = new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(titles[id - 1]).setContentText("from Alice").build();
            XposedBridge.callHooked(notify, nm, null, id, n);
            boolean posted = shadowOf(nm).getNotification(id) != null;
            System.out.println("Notification " + id + " \"" + titles[id - 1] + "\": " + (posted ? "posted" : "hidden"));
        }
        XposedBridge.unhookAll();
    }
}
