/*
 * Static helpers shared by the notification hooks and the settings side. One group creates module
 * folders under external storage on demand. Another edits Notification fields in place (muting,
 * clearable flags) and matches rules or app scopes for NotificationFilter. backupSettings and
 * restoreSettings turn AppSettings into one JSON document and back using the same key names, and
 * restore broadcasts a settings-changed action afterwards. The rest compute boot time, build
 * notification keys, load classes, copy files and read a listener service out of an object by
 * reflection.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HideOrMute;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper
	{
	/**
	 * Calls getModuleDir first, so the parent exists before this one-level mkdir. A failed mkdir
	 * is not reported, and the File is returned anyway.
	 */
	public static File getDumpsDir()
		{
		File dumpsDir = new File(getModuleDir(), "Dumps");
		if (!dumpsDir.exists())
			dumpsDir.mkdir();
		return dumpsDir;
		}

	/**
	 * Checked and, if absent, created on every call, including the indirect calls from each folder
	 * getter below.
	 */
	public static File getModuleDir()
		{
		File moduleDir = new File(Environment.getExternalStorageDirectory(), "XNotifications");
		if (!moduleDir.exists())
			moduleDir.mkdir();

		return moduleDir;
		}

	public static File getRootDir()
		{
		return getModuleDir();
		}

	public static File getConfigDir()
		{
		return getSubDir("Config");
		}

	public static File getReportDir()
		{
		return getSubDir("Report");
		}

	public static File getDebugDir()
		{
		return getSubDir("Debug");
		}

	/**
	 * A folder under the module folder, made on first use like getDumpsDir.
	 */
	private static File getSubDir(String name)
		{
		File dir = new File(getModuleDir(), name);
		if (!dir.exists())
			dir.mkdir();
		return dir;
		}

	/**
	 * Asking for the path still creates the folder as a side effect.
	 */
	public static String getModuleDirPath()
		{
		File moduleDir = getModuleDir();
		return moduleDir.getAbsolutePath();
		}

	public static String getDumpsDirPath()
		{
		File dumpsDir = getDumpsDir();
		return dumpsDir.getAbsolutePath();
		}

	/**
	 * Wall clock minus time since boot gives the boot instant in epoch millis: 1,500,000 now with
	 * 500,000 elapsed gives 1,000,000. The value shifts if the wall clock is changed.
	 */
	public static long getBootTime()
		{
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
		}

	/**
	 * From KITKAT_WATCH on, the platform key is used as is. Older builds get "package|tag|id" with
	 * a null tag turned into an empty string, so package pkg, no tag and id 7 give "pkg||7".
	 */
	public static String getNotificationKey(final StatusBarNotification oSbn)
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return oSbn.getKey();

		String packageName = oSbn.getPackageName();
		String tag = oSbn.getTag() == null ? "" : oSbn.getTag();
		int id = oSbn.getId();
		return packageName + "|" + tag + "|" + id;
		}

	/**
	 * Tries the primary class name, then the fallback name, and returns null if neither loads;
	 * each failure is logged.
	 */
	public static Class loadWhatsAppClass(ClassLoader xloader, Logger logger)
		{
		Class app;

		app = loadClassLogged("com.whatsapp.App", xloader, logger);

		if (app == null)
			app = loadClassLogged("com.whatsapp.AppShell", xloader, logger);
		return app;
		}

	/**
	 * Failures of any kind, including linkage errors, are caught and logged, and null is returned
	 * so the caller can try another name.
	 */
	private static Class loadClassLogged(final String className, final ClassLoader xloader, final Logger logger)
		{
		Class clzz = null;
		try
			{
			clzz = xloader.loadClass(className);
			logger.debug("Succedd loading " + className);
			}
		catch (Throwable t)
			{
			logger.logException("Error loading " + className, t);
			}
		return clzz;

		}

	/**
	 * Keeps list order and duplicates.
	 */
	private static JSONArray toJsonArray(final ArrayList<String> oList)
		{
		JSONArray resArray = new JSONArray();
		for (String pkg : oList)
			resArray.put(pkg);
		return resArray;
		}

	/**
	 * Produces {"scope", "white_list", "black_list"}. restoreSettings parses "scope" with
	 * AppScope.valueOf, so the stored text must be an exact constant name.
	 */
	private static JSONObject buildScopeJson(final AppScope oScope, final ArrayList<String> oWhiteList, final ArrayList<String> oBlackList) throws JSONException
		{
		JSONObject scopeJson = new JSONObject();
		scopeJson.put("scope", oScope.toString());
		scopeJson.put("white_list", NotificationHelper.toJsonArray(oWhiteList));
		scopeJson.put("black_list", NotificationHelper.toJsonArray(oBlackList));
		return scopeJson;
		}

	/**
	 * Drops each listed package that is not installed on this device, so a restored list names
	 * only apps present here; order is kept.
	 */
	private static ArrayList<String> filterInstalledPackages(Context oContext, JSONArray oInputArray) throws JSONException
		{
		ArrayList<String> filtered = new ArrayList<>();
		for (int c = 0; c < oInputArray.length(); c++)
			{
			String pkg = oInputArray.getString(c);
			if (ShareUtils.isPackageInstalled(oContext, pkg))
				filtered.add(pkg);
			}
		return filtered;
		}

	public static ArrayList<NotificationRule> getMatchingRules(final AppSettings oSettings, final String oPackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag)
		{
		ArrayList<NotificationRule> oNotificationRules = oSettings.getNotificationRules();
		return filterMatchingRules(oNotificationRules, oPackageName, oNotification, oNotificationId, oNotificationTag);
		}

	/**
	 * Keeps the order of the input list; the result is a new list, empty when no rule matches.
	 */
	public static ArrayList<NotificationRule> filterMatchingRules(final ArrayList<NotificationRule> oRules, final String oPackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag)
		{
		ArrayList<NotificationRule> matching = new ArrayList<>();
		for (NotificationRule rule : oRules)
			if (rule.matches(oNotification, oNotificationId, oNotificationTag, oPackageName))
				matching.add(rule);
		return matching;
		}

	/**
	 * Clearing the default bits stops the system from adding its own sound or vibration. Then
	 * sound is nulled and vibrate becomes a pattern holding only a zero delay with no on-time, so
	 * nothing vibrates.
	 */
	public static void muteNotification(Notification oNotification, final boolean oClearDefaultSound, final boolean oClearDefaultVibrate)
		{
		NotificationHelper.clearDefaultSoundVibrate(oNotification, oClearDefaultSound, oClearDefaultVibrate);
		if (oClearDefaultSound)
			oNotification.sound = null;
		if (oClearDefaultVibrate)
			oNotification.vibrate = new long[] {0L};
		}

	/**
	 * Clearable only when neither the ongoing flag nor the no-clear flag is set.
	 */
	public static boolean isClearable(final Notification oNotification)
		{
		return !((oNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0
				|| (oNotification.flags & Notification.FLAG_NO_CLEAR) != 0);
		}

	/**
	 * publicVersion is a separate Notification used on a secure lock screen, so it gets the same
	 * flags. It is skipped below LOLLIPOP, where the field does not exist.
	 */
	public static void setClearable(final Notification oNotification, final boolean oClearable)
		{
		applyClearableFlags(oNotification, oClearable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			applyClearableFlags(oNotification.publicVersion, oClearable);
		}

	/**
	 * Null is ignored, which covers a missing publicVersion. Not clearable sets both flags;
	 * clearable removes both, even if only one was set before.
	 */
	private static void applyClearableFlags(Notification oNotification, final boolean oClearable)
		{
		if (oNotification != null)
			{
			if (!oClearable)
				{
				oNotification.flags |= Notification.FLAG_NO_CLEAR;
				oNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				}
			else
				{
				oNotification.flags &= ~Notification.FLAG_NO_CLEAR;
				oNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
				}
			}
		}

	public static boolean isModuleEnabled(Context oContext)
		{
		return isEnabledFor(oContext, AppSettings.getXposedReadonlySettings());
		}

	/**
	 * Enabled while the settings are not stale; once they are stale, only when getLastLVResult()
	 * is 1. The context is not used.
	 */
	public static boolean isEnabledFor(Context oContext, AppSettings oSettings)
		{
		return !isStaleSettings(oSettings) || oSettings.getLastLVResult() == 1;
		}

	public static void clearDefaultSoundVibrate(final Notification oNotification, final boolean oClearSound, final boolean oClearVibrate)
		{
		if (oClearSound)
			{
			oNotification.defaults &= ~Notification.DEFAULT_SOUND;
			}
		if (oClearVibrate)
			{
			oNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
			}
		}

	/**
	 * Same as muteNotification with both sound and vibration cleared.
	 */
	public static void silenceNotification(final Notification oNotification)
		{
		muteNotification(oNotification, true, true);
		}

	/**
	 * The file is written only after the whole JSON is built, so a failure while reading settings
	 * leaves no file. Any error is logged and false is returned.
	 */
	public static boolean backupSettings(Context oContext, final String oDirectory)
		{
		boolean result = false;
		try
			{
			JSONObject jsonSettingsObject = new JSONObject();
			AppSettings settings = AppSettings.getSettings(oContext);

			jsonSettingsObject.put("app_enabled", settings.isAppEnabled());
			jsonSettingsObject.put("all_notifications_clearable", settings.isAllNotificationsClearableEnabled());
			jsonSettingsObject.put("all_notifications_expandable", settings.isAllNotificationsExpandableEnabled());
			jsonSettingsObject.put("all_notifications_expanded", settings.isExpandAllNotificationsEnabled());
			jsonSettingsObject.put("full_debug_enabled", settings.isFullDebugEnabled());
			jsonSettingsObject.put("icons_scope", buildScopeJson(settings.getNotificationsIconsScope(), settings.getNotificationsIconsWhiteList(), settings.getNotificationsIconsBlackList()));

			JSONObject headsUpScopeJson = buildScopeJson(settings.getHeadsUpScope(), settings.getHeadsUpWhiteList(), settings.getHeadsUpBlackList());
			headsUpScopeJson.put("clear_notifications_on_headsup_dismiss", settings.isNotificationClearedOnHeadsUpDismiss());
			headsUpScopeJson.put("headsup_timeout", settings.getHeadsUpTimeout());
			headsUpScopeJson.put("headsup_alpha", settings.getHeadsUpAlpha());
			jsonSettingsObject.put("headsup_scope", headsUpScopeJson);

			JSONObject quietHOurs = buildScopeJson(settings.getQuietHoursScope(), settings.getQuietHoursWhiteList(), settings.getQuietHoursBlackList());
			quietHOurs.put("quiet_hours_enabled", settings.isQuietHoursEnabled());
			quietHOurs.put("quiet_hours_mode", settings.getQuietHoursMode().toString());
			quietHOurs.put("quiet_hours_start_offset", settings.getQuietHoursStartTimeOffsetFromMidnight());
			quietHOurs.put("quiet_hours_end_offset", settings.getQuietHoursEndTimeOffsetFromMidnight());
			jsonSettingsObject.put("quiet_hours_scope", quietHOurs);

			// WhatsApp
			JSONObject whatsAppJson = new JSONObject();
			whatsAppJson.put("mark_as_read_enabled", settings.isWhatsappNotificationsIntegrationEnabled());
			whatsAppJson.put("ungroup_enabled", settings.isUnGroupWhatsappNotificationsEnabled());
			whatsAppJson.put("quick_reply_enabled", settings.isWhatsappQuickReplyEnabled());
			whatsAppJson.put("quick_reply_dismissed_on_send", settings.isWhatsappDismissQuickReplyOnSend());
			whatsAppJson.put("remove_whatsapp_reply_action", settings.isRemoveWhatsappReplyAction());
			JSONArray whatsQuickReplies = new JSONArray();
			// Empty replies are left out of the backup.
			for (String reply : settings.getWhatsAppQuickMessages())
				if (!TextUtils.isEmpty(reply))
					whatsQuickReplies.put(reply);
			whatsAppJson.put("quick_replies", whatsQuickReplies);
			jsonSettingsObject.put("whatsapp_specific_hook", whatsAppJson);

			JSONObject hangoutsJson = new JSONObject();
			hangoutsJson.put("mark_as_read_enabled", settings.isHangoutsNotificationsIntegrationEnabled());
			jsonSettingsObject.put("hangouts_specific_hook", hangoutsJson);

			JSONObject googleMessengerJson = new JSONObject();
			googleMessengerJson.put("mark_as_read_enabled", settings.isGoogleMessengerNotificationsIntegrationEnabled());
			jsonSettingsObject.put("google_messenger_specific_hook", googleMessengerJson);

			JSONObject gmailJson = new JSONObject();
			gmailJson.put("mark_as_read_enabled", settings.isGmailMarkAsReadEnabled());
			jsonSettingsObject.put("gmail_specific_hook", gmailJson);

			JSONObject telegramJson = new JSONObject();
			telegramJson.put("mark_as_read_enabled", settings.isTelegramMarkAsReadEnabled());
			jsonSettingsObject.put("telegram_specific_hook", telegramJson);

			ArrayList<NotificationRule> oRules = settings.getNotificationRules();
			JSONArray rulesArray = new JSONArray();

			for (NotificationRule rule : oRules)
				rulesArray.put(rule.toJson());
			jsonSettingsObject.put("notifications_rules", rulesArray);

			// The localization value is stored as a string, not as nested JSON.
			jsonSettingsObject.put("localization", settings.getAppLocalizationJsonString());

			JSONObject contextMenuJson = new JSONObject();
			contextMenuJson.put("IsMuteNotificationsVisible", settings.isMuteNotificationsVisible());
			contextMenuJson.put("IsSystemLongPressActionVisible", settings.isSystemLongPressActionVisible());
			contextMenuJson.put("IsHideNotificationsVisible", settings.isHideNotificationsVisible());
			contextMenuJson.put("IsSnoozeVisible", settings.isSnoozeVisible());
			contextMenuJson.put("IsCreateRuleVisible", settings.isCreateRuleVisible());
			contextMenuJson.put("IsClearNotificationVisible", settings.isClearNotificationVisible());
			jsonSettingsObject.put("context_menu", contextMenuJson);

			// The name carries local time to the second, so two backups within the same second
			// target the same file.
			String fileName = "XNotifications_Backup_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".bck";

			File file = new File(oDirectory, fileName);
			com.Dorvadex.Shared.util.FileUtils.writeTextFile(file.getAbsolutePath(), jsonSettingsObject.toString(), false);
			result = true;
			}
		catch (Throwable t)
			{
			Logger logger = new Logger("XNotifications");
			String errorMsg = "Error creating app backup to " + oDirectory;
			logger.logException(errorMsg, t);
			}
		return result;
		}

	/**
	 * Returns false when the file is missing, empty or unparsable. Rules are replaced first.
	 * Settings follow only when requested, and the settings-changed broadcast is sent only on that
	 * path.
	 */
	public static boolean restoreSettings(Context oContext, final String oFilePath, final boolean oRestoreRules, final boolean oRestoreSettings)
		{
		boolean result = false;
		try
			{
			Logger logger = new Logger("XNotifications");
			logger.debug("Restore called, restoreRules=" + oRestoreRules + ", restoreSettings=" + oRestoreSettings);
			File backupFile = new File(oFilePath);
			if (backupFile.exists())
				{
				String editedJsonSettings = com.Dorvadex.Shared.util.FileUtils.readTextFile(backupFile);
				if (!TextUtils.isEmpty(editedJsonSettings))
					{
					AppSettings newSettings = AppSettings.getSettings(oContext);
					JSONObject rootSettingsJson = new JSONObject(editedJsonSettings);

					if (oRestoreRules)
						{
						// The old rules are kept so they can be put back if any rule fails to
						// parse; that path returns false before any setting is restored.
						ArrayList<NotificationRule> prevRules = newSettings.getNotificationRules();
						try
							{
							ArrayList<NotificationRule> rules = new ArrayList<>();
							JSONArray rulesJson = rootSettingsJson.getJSONArray("notifications_rules");
							for (int c = 0; c < rulesJson.length(); c++)
								{
								NotificationRule rule = NotificationRule.fromJson(rulesJson.getJSONObject(c));
								// Entries that fromJson cannot build come back null and are
								// skipped rather than failing the whole restore.
								if (rule != null)
									rules.add(rule);
								}
							newSettings.setNotificationRules(rules);
							}
						catch (Throwable t)
							{
							Logger oLogger = new Logger("XNotifications");
							String errorMsg = "Error restoring rules from " + oFilePath;
							oLogger.logException(errorMsg, t);
							//keep the previous rules
							newSettings.setNotificationRules(prevRules);
							return false;
							}
						}

					if (oRestoreSettings)
						{
						// These keys are required. A missing one throws to the outer catch and the
						// method returns false, but the setters already called in this block have
						// still run.
						newSettings.setAppEnabled(rootSettingsJson.getBoolean("app_enabled"));
						newSettings.setAllNotificationsClearableEnabled(rootSettingsJson.getBoolean("all_notifications_clearable"));
						newSettings.setAllNotificationsExpandableEnabled(rootSettingsJson.getBoolean("all_notifications_expandable"));
						newSettings.setExpandAllNotificationsEnabled(rootSettingsJson.getBoolean("all_notifications_expanded"));
						newSettings.setFullDebugEnabled(rootSettingsJson.getBoolean("full_debug_enabled"));
						JSONObject iconsScopeJson = rootSettingsJson.getJSONObject("icons_scope");
						newSettings.setNotificationsIconsScope(AppScope.valueOf(iconsScopeJson.getString("scope")));
						newSettings.setNotificationsIconsWhiteList(filterInstalledPackages(oContext, iconsScopeJson.getJSONArray("white_list")));
						newSettings.setNotificationsIconsBlackList(filterInstalledPackages(oContext, iconsScopeJson.getJSONArray("black_list")));

						JSONObject headsUpScopeJson = rootSettingsJson.getJSONObject("headsup_scope");
						newSettings.setHeadsUpScope(AppScope.valueOf(headsUpScopeJson.getString("scope")));
						newSettings.setHeadsUpWhiteList(filterInstalledPackages(oContext, headsUpScopeJson.getJSONArray("white_list")));
						newSettings.setHeadsUpBlackList(filterInstalledPackages(oContext, headsUpScopeJson.getJSONArray("black_list")));
						newSettings.setNotificationClearedOnHeadsUpDismiss(headsUpScopeJson.getBoolean("clear_notifications_on_headsup_dismiss"));
						newSettings.setHeadsUpTimeout(headsUpScopeJson.getInt("headsup_timeout"));
						newSettings.setHeadsUpAlpha(headsUpScopeJson.getInt("headsup_alpha"));

						JSONObject quietHOursJson = rootSettingsJson.getJSONObject("quiet_hours_scope");
						newSettings.setQuietHoursScope(AppScope.valueOf(quietHOursJson.getString("scope")));
						newSettings.setQuietHoursWhiteList(filterInstalledPackages(oContext, quietHOursJson.getJSONArray("white_list")));
						newSettings.setQuietHoursBlackList(filterInstalledPackages(oContext, quietHOursJson.getJSONArray("black_list")));
						newSettings.setQuietHoursEnabled(quietHOursJson.getBoolean("quiet_hours_enabled"));
						newSettings.setQuietHoursMode(HideOrMute.valueOf(quietHOursJson.getString("quiet_hours_mode")));
						newSettings.setQuietHoursStartTimeOffsetFromMidnight(quietHOursJson.getInt("quiet_hours_start_offset"));
						newSettings.setQuietHoursEndTimeOffsetFromMidnight(quietHOursJson.getInt("quiet_hours_end_offset"));

						JSONObject whatsappJson = rootSettingsJson.getJSONObject("whatsapp_specific_hook");
						newSettings.setWhatsappNotificationsIntegrationEnabled(whatsappJson.getBoolean("mark_as_read_enabled"));

						// quick_replies is optional, yet the list is set even when reading fails,
						// so a backup without it leaves an empty reply list.
						ArrayList<String> oMessages = new ArrayList<>();
						try
							{
							JSONArray messagesArray = whatsappJson.getJSONArray("quick_replies");
							for (int c = 0; c < messagesArray.length(); c++)
								oMessages.add(messagesArray.getString(c));
							}
						catch (Throwable t)
							{
							//optional key, ignore
							}
						newSettings.setWhatsAppQuickMessages(oMessages);
						try
							{
							// Both flags share one try, so if quick_reply_enabled is missing the
							// dismiss flag is not read either.
							newSettings.setWhatsappQuickReplyEnabled(whatsappJson.getBoolean("quick_reply_enabled"));
							newSettings.setWhatsappDismissQuickReplyOnSend(whatsappJson.getBoolean("quick_reply_dismissed_on_send"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}
						try
							{
							newSettings.setRemoveWhatsappReplyAction(whatsappJson.getBoolean("remove_whatsapp_reply_action"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}
						try
							{
							newSettings.setUnGroupWhatsappNotificationsEnabled(whatsappJson.getBoolean("ungroup_enabled"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}
						try
							{
							newSettings.setAppLocalizationJsonString(rootSettingsJson.getString("localization"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}
						try
							{
							// A missing menu key stops the remaining menu flags from being read,
							// while the ones set before it keep their new values.
							JSONObject contextJsonMenu = rootSettingsJson.getJSONObject("context_menu");
							newSettings.setMuteNotificationsVisible(contextJsonMenu.getBoolean("IsMuteNotificationsVisible"));
							newSettings.setSystemLongPressActionVisible(contextJsonMenu.getBoolean("IsSystemLongPressActionVisible"));
							newSettings.setHideNotificationsVisible(contextJsonMenu.getBoolean("IsHideNotificationsVisible"));
							newSettings.setSnoozeVisible(contextJsonMenu.getBoolean("IsSnoozeVisible"));
							newSettings.setCreateRuleVisible(contextJsonMenu.getBoolean("IsCreateRuleVisible"));
							newSettings.setClearNotificationVisible(contextJsonMenu.getBoolean("IsClearNotificationVisible"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}

						try
							{
							//hangouts
							newSettings.setHangoutsNotificationsIntegrationEnabled(rootSettingsJson.getJSONObject("hangouts_specific_hook").getBoolean("mark_as_read_enabled"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}

						try
							{
							//GoogleMessenger
							newSettings.setGoogleMessengerNotificationsIntegrationEnabled(rootSettingsJson.getJSONObject("google_messenger_specific_hook").getBoolean("mark_as_read_enabled"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}

						try
							{
							//Gmail
							newSettings.setGmailMarkAsReadEnabled(rootSettingsJson.getJSONObject("gmail_specific_hook").getBoolean("mark_as_read_enabled"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}

						try
							{
							//Telegram
							newSettings.setTelegramMarkAsReadEnabled(rootSettingsJson.getJSONObject("telegram_specific_hook").getBoolean("mark_as_read_enabled"));
							}
						catch (Throwable ignore)
							{
							//optional key, ignore
							}
						// Sent only when settings are restored, not when only rules are.
						NotificationHelper.sendSettingsBroadcast(oContext, "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
						}

					result = true;
					}
				}
			}
		catch (Throwable t)
			{
			Logger logger = new Logger("XNotifications");
			String errorMsg = "Error restoring app from " + oFilePath;
			logger.logException(errorMsg, t);
			}
		return result;
		}

	public static void notifyIconsSettingChanged(Context oContext)
		{
		//tells SystemUI that the notification icons settings changed
		sendSettingsBroadcast(oContext, "com.Dorvadex.Xposed.XNotifications_NOTIFICATIONS_ICONS_SETTING_CHANGED");
		}

	/**
	 * Same test as isEnabledFor, without a context.
	 */
	public static boolean isActive(AppSettings oSettings)
		{
		return !isStaleSettings(oSettings) || oSettings.getLastLVResult() == 1;
		}

	/**
	 * With ExcludeBlackList and a black list of ["Pkg.A"], "pkg.a" is rejected because case is
	 * ignored, and "pkg.b" passes. With IncludeWhiteList only listed packages pass. An empty
	 * package name passes under ExcludeBlackList and fails under IncludeWhiteList. Any other scope
	 * value passes.
	 */
	public static boolean matchesScope(final String oPackageName, AppScope oScope, final ArrayList<String> oWhiteList, final ArrayList<String> oBlacklist)
		{
		if (oScope == AppScope.IncludeAllApplications)
			return true;
		if (oScope == AppScope.ExcludeAllApplications)
			return false;
		if (oScope == AppScope.ExcludeBlackList || oScope == AppScope.IncludeWhiteList)
			{
			if (!TextUtils.isEmpty(oPackageName))
				{
				if (oScope == AppScope.ExcludeBlackList)
					{
					for (String pkg : oBlacklist)
						if (pkg.equalsIgnoreCase(oPackageName))
							return false;
					return true;
					}
				else
					{
					for (String pkg : oWhiteList)
						if (pkg.equalsIgnoreCase(oPackageName))
							return true;
					return false;
					}
				}
			else
				return oScope == AppScope.ExcludeBlackList;
			}
		return true;//any other scope
		}

	/**
	 * A null context does nothing. The intent carries only the action string, and send failures
	 * are logged, not thrown.
	 */
	public static void sendSettingsBroadcast(Context oContext, final String oAction)
		{
		if (oContext != null)
			try
				{
				Intent intent = new Intent(oAction);
				oContext.sendBroadcast(intent);
				}
			catch (Throwable t)
				{
				Logger logger = new Logger("XNotifications");
				logger.logError("Error notifying SustemUI on action: " + oAction);
				}
		}

	/**
	 * Copies in 1024-byte chunks. Returns true only when the copy finished without an exception
	 * and the destination file exists afterwards.
	 */
	public static boolean copyFile(String oSource, String oDestination)
		{
		boolean result = false;
		try (FileInputStream source = new FileInputStream(oSource);
			// write the output file
			FileOutputStream destination = new FileOutputStream(oDestination))
			{
			byte[] buf = new byte[1024];
			int i;
			// The loop stops on a read of 0 or -1. The streams are closed here on success, so a
			// failed close gives false; after an exception the try closes them.
			while ((i = source.read(buf)) > 0)
				{
				destination.write(buf, 0, i);
				}

			source.close();
			destination.close();
			File file = new File(oDestination);
			result = file.exists();
			}
		catch (Throwable t)
			{
			Logger logger = new Logger("XNotifications");
			String errorMsg = "copyFile - error copying " + oSource + " to " + oDestination;
			logger.logException(errorMsg, t);
			}
		return result;
		}

	/**
	 * A null argument falls back to the read-only settings. Stale means more than 10 days by
	 * DateUtils.daysAgo on getFIDT(), so 10 days is still fresh and 11 is stale.
	 */
	public static boolean isStaleSettings(AppSettings oSettings)
		{
		if (oSettings == null)//for sections where the context is available but setting object is not
			oSettings = AppSettings.getXposedReadonlySettings();
		return com.Dorvadex.Shared.util.DateUtils.daysAgo(oSettings.getFIDT()) > 10;
		}

	/**
	 * Same create-on-demand pattern as the other module subfolders.
	 */
	public static File getLogcatDir()
		{
		File logcatDir = new File(getModuleDir(), "logcat");
		if (!logcatDir.exists())
			logcatDir.mkdir();
		return logcatDir;
		}

	/**
	 * Finds, by reflection, a field of the object's class whose type is
	 * NotificationListenerService and returns its value. Returns null when the argument is null or
	 * no such field name is found.
	 */
	public static NotificationListenerService getListenerService(final Object oExText)
		{
		NotificationListenerService listenerService = null;
		if (oExText != null)
			{
			String oListenerName = ReflectUtils.findFieldNameByType(oExText.getClass(), NotificationListenerService.class);
			if (!TextUtils.isEmpty(oListenerName))
				listenerService = (NotificationListenerService)ReflectUtils.getFieldValue(oExText, oListenerName, "XNotifications");
			}
		return listenerService;
		}
	}
