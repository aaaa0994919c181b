package com.Dorvadex.Xposed.XNotifications;

public class Constants {
    /**
     * The status bar's method that collapses the notification shade; it takes one int.
     */
    public static final String COLLAPSE_PANELS_METHOD = "animateCollapsePanels";
}
