/*
 * Creates one Xposed-backed logger per instance, tagged "XNotifications".
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.XposedLogger;

public class LoggingHelper {

	private Logger logger = new XposedLogger("XNotifications");

}
