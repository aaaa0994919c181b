/*
 * Base for notification filters. Subclasses pull texts from a notification's view and settings,
 * and decide whether a notification matches a given string. setResult and getResult pass an
 * arbitrary value between a filter and its caller, and all subclasses share one logger.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.service.notification.StatusBarNotification;
import android.view.View;

import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

import java.util.ArrayList;

public abstract class NotificationFilterBase {

    /**
     * Null until setResult is called, and the base class never clears it.
     */
    private Object result;
    protected Logger log = new XposedLogger("XNotifications");

    public void setResult(Object result) {
        this.result = result;
    }

    public abstract ArrayList<String> extractTexts(View view, StatusBarNotification sbNotification, AppSettings settings, ActionsProvider actionsProvider, Localization l10n);

    public abstract boolean matches(View view, StatusBarNotification sbNotification, String s, Localization l10n);

    public Object getResult() {
        return result;
    }
}
