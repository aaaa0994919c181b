/*
 * Stand-in for an analytics service: none is here, so each event is recorded in the app's log
 * database under the logger "Analytics" instead of being sent anywhere.
 */
package com.Dorvadex.Shared.util;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.logging.LogDatabase;

public class Analytics {
    public static void trackEvent(SharedApplication app, String category, String action, String label) {
        LogDatabase.getLogger("Analytics").debug(category, action + ": " + label);
    }
}
