/*
 * Decides, for one posted notification, whether it is hidden, shown or left alone, and edits the
 * Notification object in place along the way. handleNotification is the only public entry. It
 * rejects an empty package name, checks the module's enabled state and tests quiet hours in hide
 * mode. It then forces clearability, walks the user rules that match, and finally applies
 * quiet-hours muting and the per-package snooze actions. Once-per-boot rules remember when they
 * were last shown in a private SharedPreferences file keyed by rule UUID.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HideOrMute;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.Snooze;
import com.Dorvadex.Xposed.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public class NotificationFilter
	{
	private Logger logger = new Logger("XNotifications");

	/**
	 * Nothing is what handleNotification returns when the package name is empty or the module is
	 * not enabled.
	 */
	public static enum Visibility
		{
			Visible,
			Hidden,
			Nothing
		}

	private Visibility getVisibility(String oSourcePackageName, Notification oNotification)
		{
		return resolveVisibility(AppSettings.getXposedReadonlySettings(), oSourcePackageName, oNotification);
		}

	/**
	 * Scans every snooze entry whose package equals the source package, ignoring case. A Mute
	 * entry silences the notification and the scan goes on, so a later Hide entry for the same
	 * package still hides it. The first Hide returns at once; with no Hide the result is Visible.
	 */
	private Visibility resolveVisibility(AppSettings oSettings, final String oSourcePackageName, Notification oNotification)
		{
		ArrayList<Snooze> snoozedPackages = oSettings.getPackagesActions();
		for (Snooze snooze : snoozedPackages)
			if (snooze.getPackageName().equalsIgnoreCase(oSourcePackageName))
				switch (snooze.getAction())
					{
					case Mute:
						NotificationHelper.silenceNotification(oNotification);
						break;
					case Hide:
						return Visibility.Hidden;
					default:
						break;
					}
		return Visibility.Visible;
		}

	/**
	 * Order matters here. The quiet-hours hide test runs before the clearable flag is set, and the
	 * enabled check comes after it, so "all notifications clearable" is applied even when the
	 * module is not enabled. A hide during quiet hours returns before any rule touches the
	 * notification.
	 */
	public Visibility handleNotification(Context oContext, String oSourcePackageName, Notification oNotification, final int oNotificationId, final String oNotificationTag, final boolean oDebug)
		{
		if (TextUtils.isEmpty(oSourcePackageName))
			{
			return Visibility.Nothing;
			}

		AppSettings settings = AppSettings.getXposedReadonlySettings();
		boolean appEnabled = NotificationHelper.isEnabledFor(oContext, settings);

		if (appEnabled && matchesHideRule(settings, oSourcePackageName, oNotification, oNotificationId, oNotificationTag))
			{
			return Visibility.Hidden;
			}

		if (settings.isAllNotificationsClearableEnabled())
			NotificationHelper.setClearable(oNotification, true);

		if (!appEnabled)
			{
			return Visibility.Nothing;
			}

		//if user defined any rules
		ArrayList<NotificationRule> matchedRules = NotificationHelper.getMatchingRules(settings, oSourcePackageName, oNotification, oNotificationId, oNotificationTag);
		if (!matchedRules.isEmpty())
			{
			// The preferences are opened lazily, at most once per call, and only when a
			// once-per-boot rule matches.
			SharedPreferences prefs = null;
			for (NotificationRule matchedRule : matchedRules)
				{
				// Each matching rule whose ticker action is not visible blanks the ticker, even
				// when a later rule ends up hiding the notification.
				if (!matchedRule.getTickerVisibilityAction().getVisible())
					oNotification.tickerText = "";

				switch (matchedRule.getVisibilityAction().getVisibility())
					{
					// The first match since boot is shown and stamped with the current time. Any
					// later match before the next boot finds a stamp newer than the boot time and
					// is hidden.
					case ShowOnceBetweenBoots:
						prefs = prefs == null ? resolvePreferences(oContext, null) : prefs;
						if (wasAppliedSinceBoot(prefs, oContext, matchedRule))
							{
							logger.verbose("Rule '" + matchedRule.getName() + "' applied once since boot, hiding");
							return Visibility.Hidden;
							}
						logger.verbose("Rule '" + matchedRule.getName() + "' not applied once since boot, showing");
						markAppliedSinceBoot(prefs, oContext, matchedRule);
						break;
					// Returning here skips applyRules for every matched rule, including those
					// earlier in the list.
					case Hide:
						return Visibility.Hidden;
					default:
						break;
					}
				}
			// Rules run in the order getMatchingRules returns them, and muting comes after, so a
			// quiet-hours mute wins over any sound the rules set.
			applyRules(oSourcePackageName, matchedRules, oNotification, oNotificationId, oNotificationTag, oDebug);
			if (isMutedByRule(oSourcePackageName, oNotification, oNotificationId, oNotificationTag))
				NotificationHelper.muteNotification(oNotification, true, true);
			// Re-fetches the read-only settings before the snooze scan, while the no-rule path
			// below reuses the object loaded at the start.
			return getVisibility(oSourcePackageName, oNotification);
			}
		//no matching rules: quiet-hours mute and the snoozed package actions apply
		if (isMutedByRule(oSourcePackageName, oNotification, oNotificationId, oNotificationTag))
			NotificationHelper.muteNotification(oNotification, true, true);
		return resolveVisibility(settings, oSourcePackageName, oNotification);
		}

	private boolean isMutedByRule(final String oSourcePackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag)
		{
		return matchesMuteRule(AppSettings.getXposedReadonlySettings(), oSourcePackageName, oNotification, oNotificationId, oNotificationTag);
		}

	private boolean matchesHideRule(AppSettings oSettings, final String oNotificationPackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag)
		{
		return matchesRuleType(oSettings, oNotificationPackageName, oNotification, oNotificationId, oNotificationTag, HideOrMute.Hide);
		}

	private boolean matchesRuleType(AppSettings oSettings, final String oNotificationPackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag, HideOrMute oRuleType)
		{
		// Matches only when quiet hours are on, the configured mode equals the requested type and
		// the current time is in the window; only then does the quiet-hours scope decide by
		// package.
		boolean isRuleType = oSettings.isQuietHoursEnabled() && oSettings.getQuietHoursMode() == oRuleType && isQuietHours(oSettings);
		if (isRuleType)
			return NotificationHelper.matchesScope(oNotificationPackageName, oSettings.getQuietHoursScope(), oSettings.getQuietHoursWhiteList(), oSettings.getQuietHoursBlackList());
		return false;
		}

	/**
	 * Take a start offset of 79,200,000 ms (22:00) and an end of 23,400,000 ms (06:30). The end is
	 * not after the start, so the wrapping branch runs. At 01:00 the time lies between yesterday
	 * 22:00 and today 06:30, giving true. At 23:00 it lies between today 22:00 and tomorrow 06:30,
	 * also true. At 12:00 neither range holds.
	 */
	private boolean isQuietHours(AppSettings oSettings)
		{
		Date currentTime = new Date();
		Date startOfDay = DateUtils.startOfDay(currentTime);
		Date timeStart = DateUtils.addMillis(startOfDay, oSettings.getQuietHoursStartTimeOffsetFromMidnight());
		Date timeEnd = DateUtils.addMillis(startOfDay, oSettings.getQuietHoursEndTimeOffsetFromMidnight());
		if (DateUtils.isAfter(timeEnd, timeStart)) //startHour to endDate the same day
			return DateUtils.isAfter(currentTime, timeStart) && DateUtils.isBefore(currentTime, timeEnd);
		else //if between 22:00 and 06:30 while now is 01:00 the end date will be triggered
			{
			Date yesterdayStart = DateUtils.addMillis(timeStart, -24 * 60 * 60000);
			Date tomorrowEnd = DateUtils.addMillis(timeEnd, 24 * 60 * 60000);
			return (DateUtils.isAfter(currentTime, yesterdayStart) && DateUtils.isBefore(currentTime, timeEnd)) || (DateUtils.isAfter(currentTime, timeStart) && DateUtils.isBefore(currentTime, tomorrowEnd));
			}
		}

	private boolean matchesMuteRule(AppSettings oSettings, final String oNotificationPackageName, final Notification oNotification, final int oNotificationId, final String oNotificationTag)
		{
		return matchesRuleType(oSettings, oNotificationPackageName, oNotification, oNotificationId, oNotificationTag, HideOrMute.Mute);
		}

	private void applyRules(final String oSourcePackageName, ArrayList<NotificationRule> oRules, Notification oNotification, final int oNotificationId, final String oNotificationTag, final boolean oDebug)
		{
		for (NotificationRule matchedRule : oRules)
			{
			if (oDebug)
				new Logger("XNotifications").verbose("Applying rule: " + matchedRule.getName());
			matchedRule.apply(oNotification, oNotificationId, oNotificationTag, oSourcePackageName);
			}
		}

	/**
	 * Compares the stored wall-clock stamp with getBootTime. A boot at 1,000,000 and a stamp of
	 * 1,500,000 give true, while a missing key reads as 0 and gives false. A null context or any
	 * thrown error, such as the key holding a non-long, also gives false.
	 */
	private boolean wasAppliedSinceBoot(SharedPreferences oPrefs, Context oContext, NotificationRule rule)
		{
		if (oContext == null)
			return false;
		try
			{
			if (oPrefs.getLong(rule.getUuid(), 0) > NotificationHelper.getBootTime())
				return true;
			}
		catch (Throwable t)
			{
			logger.logError("Error in isAppliedOnceSinceBoot for rule '" + rule.getName() + "' with UUID: " + rule.getUuid());
			}
		return false;
		}

	/**
	 * commit writes synchronously, so the stamp is stored before this call returns; errors are
	 * logged and swallowed.
	 */
	private void markAppliedSinceBoot(SharedPreferences oPrefs, Context oContext, NotificationRule rule)
		{
		if (oContext == null)
			return;
		try
			{
			SharedPreferences.Editor editor = oPrefs.edit();
			editor.putLong(rule.getUuid(), System.currentTimeMillis());
			editor.commit();
			}
		catch (Throwable t)
			{
			logger.logError("Error in updateAppliedOnceSinceBoot for rule '" + rule.getName() + "' with UUID: " + rule.getUuid());
			}
		}

	/**
	 * A non-null argument comes back unchanged; otherwise the module's private preferences file is
	 * opened from the context.
	 */
	private SharedPreferences resolvePreferences(Context oContext, SharedPreferences oPrefs)
		{
		return oPrefs == null ? oContext.getSharedPreferences("com.Dorvadex.Xposed.XNotifications", Context.MODE_PRIVATE) : oPrefs;
		}
	}
