/*
 * Keeps the module's user settings in one SharedPreferences file named Settings, which is opened
 * in two ways. The app opens it writable through a Context. The Xposed side reads the same file
 * through a read-only XSharedPreferences, which is reloaded before every access. Each getter reads
 * one key with a fixed default, and each setter writes one key and commits at once. Plain lists
 * are stored as joined strings, while rules and per-package snooze actions are stored as JSON
 * arrays. Reading the snooze actions also drops invalid or expired entries, and it writes the
 * trimmed array back only on a writable instance.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Xposed.XNotifications.dialogs.RateLimiter;
import com.Dorvadex.Xposed.util.Logger;

import de.robv.android.xposed.XSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettings {	
	/**
	 * Only getPackagesActions checks this flag. When it is false, the entries that method discards
	 * are filtered out in memory but never written back.
	 */
	private boolean writable = false;

	/**
	 * Either a plain SharedPreferences from openSharedPreferences or an XSharedPreferences from
	 * getXposedPreferences. Every setter calls edit on it, and the XSharedPreferences class does
	 * not support editing, so writes belong on instances from getSettings.
	 */
	private SharedPreferences preferences;
	
	private Logger logger = new Logger("XNotifications");
	public AppSettings(SharedPreferences preferences, boolean writable)
	{
		this.preferences = preferences;
		this.writable = writable;
	}
	
	/**
	 * Points at the Settings file of the module's own package, the same file name
	 * openSharedPreferences uses. makeWorldReadable asks for the file's permissions to be relaxed
	 * so processes other than the app can read it.
	 */
	public static XSharedPreferences getXposedPreferences()
	{
		XSharedPreferences preferences = new XSharedPreferences("com.Dorvadex.Xposed.XNotifications", "Settings");
		preferences.makeWorldReadable();
		return preferences;
	}
	
	/**
	 * Reloads an XSharedPreferences before each read, so changes committed by the app show up
	 * without building a new AppSettings. Any reload error is swallowed and the last loaded values
	 * are used. Plain SharedPreferences are returned untouched.
	 */
	private SharedPreferences getPreferences()
	{
		try
		{
			if(preferences instanceof XSharedPreferences)
			{
				((XSharedPreferences) preferences).reload();
			}
		}
		catch(Throwable e)
		{										
		}		
		return preferences;
	}
	
	/**
	 * RateLimiter marks the time before construction, and the finally block logs under this name
	 * whether or not construction throws.
	 */
	public static AppSettings getXposedReadonlySettings() {
		RateLimiter limiter = new RateLimiter();
		limiter.markTime();
		try
		{
			return new AppSettings(getXposedPreferences(), false);
		}
		finally
		{
			limiter.log("getXposedReadonlySettings");
		}
	}

	public static AppSettings getSettings(Context context)
	{
		return new AppSettings(openSharedPreferences(context), true);
	}
	
	
	/**
	 * The stored text must exactly match an AppScope constant name, or valueOf throws
	 * IllegalArgumentException. The default is passed through toString, which equals the name
	 * unless AppScope overrides it.
	 */
	private AppScope getEnumPreference(String key, AppScope defaultValue)
	{
		String enumValue = getPreferences().getString(key, defaultValue.toString());
		return AppScope.valueOf(enumValue);
	}
	
	/**
	 * Uses the same file name as getXposedPreferences. MODE_WORLD_READABLE is what lets a
	 * different process open that file read-only.
	 */
	public static SharedPreferences openSharedPreferences(Context context)  { 
		return context.getSharedPreferences("Settings", Context.MODE_WORLD_READABLE); 
    } 
	
	
	
	
	
	
	
	/**
	 * Counterpart of getEnumPreference: it writes the constant as text, and getEnumPreference
	 * reads it back with valueOf. Each call commits synchronously.
	 */
	private void setEnumPreference(String key, AppScope value)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString(key, value.toString());
		prefsEditor.commit();
	}
	
	public int getLastLVResult()
	{
		return getPreferences().getInt("LastLVResult", 0);
	}
	
	public boolean isAppEnabled()
	{
		return getPreferences().getBoolean("IsAppEnabled", true);
	}
	
	public boolean isGmailMarkAsReadEnabled()
	{
		return getPreferences().getBoolean("IsGmailMarkAsReadEnabled", true);
	}
	
	/**
	 * The address of the Gmail server that mark as read talks to; unset, the Gmail API's own.
	 */
	public String getGmailRootUrl()
	{
		return getPreferences().getString("GmailRootUrl", com.google.api.services.gmail.Gmail.DEFAULT_ROOT_URL);
	}

	public boolean isTelegramMarkAsReadEnabled()
	{
		return getPreferences().getBoolean("IsTelegramMarkAsReadEnabled", true);
	}
	public boolean isUnGroupWhatsappNotificationsEnabled()
	{
		// Defaults to false when the key is missing, unlike the neighbouring WhatsApp and Hangouts
		// integration flags, which default to true.
		return getPreferences().getBoolean("IsUnGroupWhatsappNotificationsEnabled", false);
	}

	public boolean isWhatsappNotificationsIntegrationEnabled() {
		return getPreferences().getBoolean("IsWhatsappNotificationsIntegrationEnabled", true);
	}
	
	public String getWhatsappQuickReplyDialogCurrentContact() {
		return getPreferences().getString("WhatsappQuickReplyDialogCurrentContact", "");
	}
	
	public boolean isWhatsappQuickReplyEnabled() {
		return getPreferences().getBoolean("IsWhatsappQuickReplyEnabled", true);
	}
	
	public boolean isWhatsappDismissQuickReplyOnSend() {
		return getPreferences().getBoolean("IsWhatsappDismissQuickReplyOnSend", true);
	}
	
	public boolean isHangoutsNotificationsIntegrationEnabled() {
		return getPreferences().getBoolean("IsHangoutsNotificationsIntegrationEnabled", true);
	}
	
	public boolean isGoogleMessengerNotificationsIntegrationEnabled() {
		return getPreferences().getBoolean("IsGoogleMessengerNotificationsIntegrationEnabled", true);
	}
	
	
	/**
	 * Returns 0 when no verification time has ever been stored.
	 */
	public long getLastVerifyCapabilitiesTime() {
		return getPreferences().getLong("LastVerifyCapabilitiesTime", 0);
	}
	
	public boolean isLicenseVerificationFailedDialogDismissed() {
		return getPreferences().getBoolean("IsLicenseVerificationFailedDialogDismissed", false);
	}
	
	public boolean isDoNotDisplayKitKatSDCardWarning()
	{
		return getPreferences().getBoolean("DoNotDisplayKitKatSDCardWarning", false);
	}
	
	public String getAppLocalizationJsonString()
	{
		return getPreferences().getString("AppLocalizationJsonString", "");
	}
	
	
	public String getBackupPath()
	{
		return getPreferences().getString("BackupPath", "");
	}
	
	
	public String getRestorePath()
	{
		return getPreferences().getString("RestorePath", "");
	}
	
	/**
	 * This visibility flag and the four after it default to true, so each stays on until a
	 * matching setter stores false.
	 */
	public boolean isSystemLongPressActionVisible()
	{
		return getPreferences().getBoolean("IsSystemLongPressActionVisible", true);
	}
	
	public boolean isMuteNotificationsVisible()
	{
		return getPreferences().getBoolean("IsMuteNotificationsVisible", true);
	}
	
	public boolean isHideNotificationsVisible()
	{
		return getPreferences().getBoolean("IsHideNotificationsVisible", true);
	}
	
	public boolean isSnoozeVisible()
	{
		return getPreferences().getBoolean("IsSnoozeVisible", true);
	}
	
	public boolean isCreateRuleVisible()
	{
		return getPreferences().getBoolean("IsCreateRuleVisible", true);
	}
	
	
	public boolean isClearNotificationVisible()
	{
		return getPreferences().getBoolean("IsClearNotificationVisible", true);
	}
	
	public boolean isRemoveWhatsappReplyAction() {
		return getPreferences().getBoolean("IsRemoveWhatsappReplyAction", false);
	}
	
	/**
	 * Loads and parses every stored rule on each call, then compares UUIDs ignoring case. The
	 * result is a position in the stored order, or -1 if nothing matches.
	 */
	public int indexOfRule(NotificationRule rule)
	{
		ArrayList<NotificationRule> notificationRules = getNotificationRules();
		for(int i = 0; i<notificationRules.size(); i++)
		{
			if(notificationRules.get(i).getUuid().equalsIgnoreCase(rule.getUuid()))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Builds on getPackagesActions, so on a writable instance this call can also rewrite storage
	 * when expired or invalid entries are found. Actions are compared with ==.
	 */
	public ArrayList<Snooze> getPackageActionsOfKind(Snooze.SnoozeAction actionKind)
	{
		ArrayList<Snooze> packagesActions = getPackagesActions();
		ArrayList<Snooze> result = new ArrayList<>();
		for(Snooze action : packagesActions)
		{
			if (action.getAction() == actionKind)
				result.add(action);
		}
		
		return result;
	}
	/**
	 * A missing key and an empty string both give a new empty list. Empty pieces are skipped:
	 * "a;;b;" splits into a, "", b, and the method returns [a, b]. An item that itself contains ;
	 * comes back as several items.
	 */
	public ArrayList<String> getSemicolonSeparatedList(String preferenceName)
	{
		String stringFromPreference = getPreferences().getString(preferenceName, "");
		
		if(TextUtils.isEmpty(stringFromPreference))
		{
			return new ArrayList<>();
		}
		else
		{
			ArrayList<String> result = new ArrayList<>();
			String[] itemsArray = stringFromPreference.split(";");
			
			for(String item : itemsArray)
			{
				if(!TextUtils.isEmpty(item)) {
					result.add(item);
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Works like getSemicolonSeparatedList but splits on the two-character separator ;~, and falls
	 * back to a caller-supplied default only when the key is missing. A stored empty string still
	 * yields an empty list. For example, the quick-message default splits into four items.
	 */
	public ArrayList<String> getTildeSeparatedList(String preferenceName, String defaultValue)
	{
		String stringFromPreference = getPreferences().getString(preferenceName, defaultValue);
		
		if(TextUtils.isEmpty(stringFromPreference))
		{
			return new ArrayList<>();
		}
		else
		{
			ArrayList<String> result = new ArrayList<>();
			// split takes a regular expression, but ; and ~ have no special meaning there, so the
			// pattern matches literally.
			String[] itemsArray = stringFromPreference.split(";~");
			
			for(String item : itemsArray)
			{
				if(!TextUtils.isEmpty(item)) {
					result.add(item);
				}
			}
			
			return result;
		}
	}
	
	public void setHeadsUpAlpha(int value)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putInt("HeadsUpAlpha", value);
		prefsEditor.commit();
	}
	
	/**
	 * Stored exactly as given. The getter returns 0 when the key is missing.
	 */
	public void setQuietHoursStartTimeOffsetFromMidnight(long startTimeOffset)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putLong("QuietHoursStartTimeOffsetFromMidnight", startTimeOffset);
		prefsEditor.commit();
	}
	
	/**
	 * Written with toString and read back in getQuietHoursMode with valueOf, so the stored text
	 * must be a HideOrMute constant name.
	 */
	public void setQuietHoursMode(HideOrMute quietHoursMode)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("QuietHoursMode", quietHoursMode.toString());
		prefsEditor.commit();
	}
	
	public void setQuietHoursScope(AppScope appScope)
	{
		setEnumPreference("QuietHoursScope", appScope);
	}
	
	
	/**
	 * The separator is added only after something has been written, so leading empty values leave
	 * no trace. For example, ["", a, "", b] becomes "a;~;~b", which getTildeSeparatedList reads
	 * back as [a, b]. A value containing ;~ splits into several items on read.
	 */
	public void setTildeSeparatedList(String preferenceName, ArrayList<String> valuesList)
	{
		String joinedValues = "";
		
		for(String value : valuesList)
		{
			if(!TextUtils.isEmpty(joinedValues))
			{
				joinedValues += ";~";
			}
			
			joinedValues += value;
		}
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString(preferenceName, joinedValues);
		prefsEditor.commit();
	}
	
	/**
	 * An empty list is stored as an empty string, which getNotificationRules reads as no rules. If
	 * any rule fails to serialize, the catch stores an empty string, so the saved rules become
	 * none rather than a partial list.
	 */
	public void setNotificationRules(ArrayList<NotificationRule> notificationRules)
	{				
		String notificationRulesString = "";
		
		if(!notificationRules.isEmpty())
		{
			try
			{
				JSONArray rulesArray = new JSONArray();
				
				for(NotificationRule notificationRule :  notificationRules)
				{
					rulesArray.put(notificationRule.toJson());
				}
				
				notificationRulesString = rulesArray.toString();
			}
			catch(Throwable e)
			{
				new Logger("XNotifications").logException("Error creating json from rules array", e);
				notificationRulesString = "";
			}
		}					
		
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("NotificationRules", notificationRulesString);
		prefsEditor.commit();
	}
	
	
	/**
	 * Saved as milliseconds since the epoch. A null date throws before anything is written.
	 */
	public void setFIDT(Date fidt)
	{				
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putLong("FIDT", fidt.getTime());
		prefsEditor.commit();
	}
	
	public void setFullDebugEnabled(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("FullDebugEnabled", enabled);
		prefsEditor.commit();
	}

	
	/**
	 * Returns a new list on every call. Entries whose fromJson returns null are skipped. Any
	 * exception, such as malformed JSON or an element that is not an object, replaces the whole
	 * result with an empty list. The stored string is never changed here.
	 */
	public ArrayList<NotificationRule> getNotificationRules()
	{
		String notificationRulesString = getPreferences().getString("NotificationRules", "");
		ArrayList<NotificationRule> notificationRules;
		
		if(TextUtils.isEmpty(notificationRulesString))
		{
			notificationRules = new ArrayList<>();
		}
		else
		{
			try
			{
				notificationRules = new ArrayList<NotificationRule>();
				
				JSONArray rulesArray = new JSONArray(notificationRulesString);
				
				for(int i = 0; i<rulesArray.length(); i++)
				{
					NotificationRule rule = NotificationRule.fromJson(rulesArray.getJSONObject(i));
					if (rule != null)
						notificationRules.add(rule);
				}
			}
			catch(Throwable e)
			{
				new Logger("XNotifications").logException("Error parsing rules array from json: " + notificationRulesString, e);
				notificationRules = new ArrayList<NotificationRule>();
			}
		}			
		
		return notificationRules;
	}
	
	/**
	 * ruleToRemove is reset to null after each entry that does not match, so after the loop it is
	 * non-null only if the loop broke on a UUID match. Only that first match is removed, and
	 * storage is rewritten only in that case. The returned list is the freshly loaded one either
	 * way.
	 */
	public ArrayList<NotificationRule> removeRule(NotificationRule notificationRule)
	{
		ArrayList<NotificationRule> notificationRules = getNotificationRules();
		NotificationRule ruleToRemove = null;
		
		Iterator<NotificationRule> iterator = notificationRules.iterator();
		
		while(iterator.hasNext())
		{
			ruleToRemove = iterator.next();
			
			if(ruleToRemove.getUuid().equalsIgnoreCase(notificationRule.getUuid()))
			{
				break;
			}
			
			ruleToRemove = null;
		}
		
		if(ruleToRemove != null)
		{
			notificationRules.remove(ruleToRemove);			
			setNotificationRules(notificationRules);
		}
		
		return notificationRules;
	}
	
	public void setHeadsUpTimeout(int value)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putInt("HeadsUpTimeout", value);
		prefsEditor.commit();
	}
	
	public void setQuietHoursEndTimeOffsetFromMidnight(long endTimeOffset)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putLong("QuietHoursEndTimeOffsetFromMidnight", endTimeOffset);
		prefsEditor.commit();
	}
	
	public void setHeadsUpScope(AppScope appScope)
	{
		setEnumPreference("HeadsUpScope", appScope);
	}
	
	public void setWhatsappQuickReplyDialogCurrentContact(String contactName) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("WhatsappQuickReplyDialogCurrentContact", contactName);
		prefsEditor.commit();
	}
	
	
	public void setSemicolonSeparatedList(String preferenceName, ArrayList<String> valuesList)
	{
		String joinedValues = "";
		
		for(String value : valuesList)
		{
			if(!TextUtils.isEmpty(joinedValues))
			{
				joinedValues += ";";
			}
			
			joinedValues += value;
		}
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString(preferenceName, joinedValues);
		prefsEditor.commit();
	}
	
	/**
	 * Expired entries, and entries whose toJson returns null, are left out of what gets written.
	 * Unlike setNotificationRules, an empty list is stored as [] rather than an empty string, and
	 * both read back as an empty list. A serialization error stores an empty string.
	 */
	public void setPackagesActions(ArrayList<Snooze> packagesActions)
	{				
		String packagesActionsString = "";
		try
		{
			JSONArray actionsJsonArray = new JSONArray();
			
				
			for(Snooze packagesAction :  packagesActions)
			{
				if (packagesAction.isExpired())
					continue;
				JSONObject jsonObject = packagesAction.toJson();
				if (jsonObject != null)
					actionsJsonArray.put(jsonObject);
			}
		
			packagesActionsString = actionsJsonArray.toString();
		}
		catch(Throwable e)
		{
			new Logger("XNotifications").logException("Error creating json from packages actions array", e);
			packagesActionsString = "";
		}
		
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("PackagesActions", packagesActionsString);
		prefsEditor.commit();
	}
	
		
	public void setLastLVDate(Date lastLVDate)
	{				
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putLong("LastLVDate", lastLVDate.getTime());
		prefsEditor.commit();
	}

    public void setAllNotificationsClearableEnabled(boolean enabled)
    {
        SharedPreferences.Editor prefsEditor = getPreferences().edit();
        prefsEditor.putBoolean("AllNotificationsClearableEnabled", enabled);
        prefsEditor.commit();
    }

    /**
     * Entries that fromJson cannot build, or that have expired, are dropped and flag hasUpdates.
     * For example, with three stored entries of which one has expired, two are returned. A
     * writable instance then stores just those two, while a read-only one leaves all three in the
     * file. A parse exception returns an empty list and leaves storage untouched.
     */
    public ArrayList<Snooze> getPackagesActions()
    {
        String packageActionsString = getPreferences().getString("PackagesActions", "");
        ArrayList<Snooze> packageActions;
        boolean hasUpdates = false;
        if(TextUtils.isEmpty(packageActionsString))
        {
            packageActions = new ArrayList<>();
        }
        else
        {
            try
            {
                packageActions = new ArrayList<Snooze>();
                Snooze packagesAction;
                JSONArray actionsJsonArray = new JSONArray(packageActionsString);

                for(int i = 0; i<actionsJsonArray.length(); i++)
                {
                    packagesAction = Snooze.fromJson(actionsJsonArray.getJSONObject(i));
                    if (packagesAction != null && !packagesAction.isExpired())
                        packageActions.add(packagesAction);
                    else
                        hasUpdates = true;
                }

                // Persist the list without invalid or expired entries
                if (hasUpdates && this.writable)
                {
                    // setPackagesActions checks isExpired again, so an entry that expires between
                    // the two checks is also left out of storage.
                    setPackagesActions(packageActions);
                }
            }
            catch(Throwable e)
            {
                new Logger("XNotifications").logException("Error parsing rules packages actions from json: " + packageActionsString, e);
                packageActions = new ArrayList<Snooze>();
            }
        }

        return packageActions;
    }
	
		
	public void setLastLVResult(int lastLVResult)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putInt("LastLVResult", lastLVResult);
		prefsEditor.commit();
	}
	
	
	public void setLastVerifyCapabilitiesTime(long lastLVTime)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putLong("LastVerifyCapabilitiesTime", lastLVTime);
		prefsEditor.commit();
	}
	
	public void setNotificationsIconsScope(AppScope appScope)
	{
		setEnumPreference("NotificationsIconsScope", appScope);
	}
	
	public void setAppLocalizationJsonString(String appLocalizationJsonString)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("AppLocalizationJsonString", appLocalizationJsonString);
		prefsEditor.commit();
	}
	
	public void setQuietHoursWhiteList(ArrayList<String> quietHoursWhiteList)
	{		
		setSemicolonSeparatedList("QuietHoursWhiteList", quietHoursWhiteList);
	}
	
	/**
	 * This key starts with a lowercase i, unlike most keys here. isQuietHoursEnabled reads the
	 * same spelling, so both must change together.
	 */
	public void setQuietHoursEnabled(boolean quietHoursEnabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("isQuietHoursEnabled", quietHoursEnabled);
		prefsEditor.commit();
	}

	
	public void setBackupPath(String backupPath)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("BackupPath", backupPath);
		prefsEditor.commit();
	}

	public void setQuietHoursBlackList(ArrayList<String> quietHoursBlackList)
	{		
		setSemicolonSeparatedList("QuietHoursBlackList", quietHoursBlackList);
	}

	public void setNotificationClearedOnHeadsUpDismiss(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("NotificationClearedOnHeadsUpDismiss", enabled);
		prefsEditor.commit();
	}
	
	public boolean isFullDebugEnabled() {
		return getPreferences().getBoolean("FullDebugEnabled", false);
	}
	
	public void setRestorePath(String restorePath)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putString("RestorePath", restorePath);
		prefsEditor.commit();
	}
	
	public void setHeadsUpWhiteList(ArrayList<String> headsUpWhiteList)
	{		
		setSemicolonSeparatedList("HeadsUpWhiteList", headsUpWhiteList);
	}
	
	public void setAllNotificationsExpandableEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("AllNotificationsExpandableEnabled", enabled);
		prefsEditor.commit();
	}

	public boolean isAllNotificationsClearableEnabled()
	{
		return getPreferences().getBoolean("AllNotificationsClearableEnabled", true);
	}
	
	public void setHeadsUpBlackList(ArrayList<String> headsUpBlackList)
	{		
		setSemicolonSeparatedList("HeadsUpBlackList", headsUpBlackList);
	}
	
	public void setExpandAllNotificationsEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("ExpandAllNotificationsEnabled", enabled);
		prefsEditor.commit();
	}
	
	public boolean isQuietHoursEnabled()
	{
		return getPreferences().getBoolean("isQuietHoursEnabled", false);
	}
	
	/**
	 * Both quiet-hours offsets default to 0 when unset and are returned exactly as they were
	 * stored.
	 */
	public long getQuietHoursStartTimeOffsetFromMidnight() {
		return getPreferences().getLong("QuietHoursStartTimeOffsetFromMidnight", 0);	
	}
	
	
	public void setNotificationsIconsWhiteList(ArrayList<String> notificationsIconsWhiteList)
	{		
		setSemicolonSeparatedList("NotificationsIconsWhiteList", notificationsIconsWhiteList);
	}
	
	public void setAppEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsAppEnabled", enabled);
		prefsEditor.commit();
	}
	
	public long getQuietHoursEndTimeOffsetFromMidnight() {
		return getPreferences().getLong("QuietHoursEndTimeOffsetFromMidnight", 0);	
	}
	
	public void setNotificationsIconsBlackList(ArrayList<String> notificationsIconsBlackList)
	{		
		setSemicolonSeparatedList("NotificationsIconsBlackList", notificationsIconsBlackList);
	}
	
	public void setGmailMarkAsReadEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsGmailMarkAsReadEnabled", enabled);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to Mute when the key is unset. A stored name that matches no HideOrMute constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public HideOrMute getQuietHoursMode() {
		String quietHoursMode = getPreferences().getString("QuietHoursMode", HideOrMute.Mute.toString());	
		return HideOrMute.valueOf(quietHoursMode);
	}
	
	public void setWhatsAppQuickMessages(ArrayList<String> whatsAppQuickMessages)
	{		
		setTildeSeparatedList("WhatsAppQuickMessages", whatsAppQuickMessages);
	}
	
	public void setTelegramMarkAsReadEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsTelegramMarkAsReadEnabled", enabled);
		prefsEditor.commit();
	}
	
	/**
	 * This getter and the other two scope getters default to IncludeAllApplications when their key
	 * is missing.
	 */
	public AppScope getQuietHoursScope()
	{
		return getEnumPreference("QuietHoursScope", AppScope.IncludeAllApplications);
	}

	public void setUnGroupWhatsappNotificationsEnabled(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsUnGroupWhatsappNotificationsEnabled", enabled);
		prefsEditor.commit();
	}
	
	public ArrayList<String> getQuietHoursWhiteList()
	{		
		return getSemicolonSeparatedList("QuietHoursWhiteList");
	}
	
	public void setWhatsappNotificationsIntegrationEnabled(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsWhatsappNotificationsIntegrationEnabled", enabled);
		prefsEditor.commit();
	}
	
	public ArrayList<String> getQuietHoursBlackList()
	{		
		return getSemicolonSeparatedList("QuietHoursBlackList");
	}
	
	public void setWhatsappQuickReplyEnabled(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsWhatsappQuickReplyEnabled", enabled);
		prefsEditor.commit();
	}
	
	public AppScope getHeadsUpScope()
	{
		return getEnumPreference("HeadsUpScope", AppScope.IncludeAllApplications);
	}
	
	public void setWhatsappDismissQuickReplyOnSend(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsWhatsappDismissQuickReplyOnSend", enabled);
		prefsEditor.commit();
	}
	
	
	public ArrayList<String> getHeadsUpWhiteList()
	{		
		return getSemicolonSeparatedList("HeadsUpWhiteList");
	}
	
	
	public void setHangoutsNotificationsIntegrationEnabled(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsHangoutsNotificationsIntegrationEnabled", enabled);
		prefsEditor.commit();
	}
	
	public ArrayList<String> getHeadsUpBlackList()
	{		
		return getSemicolonSeparatedList("HeadsUpBlackList");
	}
	
	
	public void setGoogleMessengerNotificationsIntegrationEnabled(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsGoogleMessengerNotificationsIntegrationEnabled", enabled);
		prefsEditor.commit();
	}
	
	public AppScope getNotificationsIconsScope()
	{
		return getEnumPreference("NotificationsIconsScope", AppScope.IncludeAllApplications);
	}

	public void setLicenseVerificationFailedDialogDismissed(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsLicenseVerificationFailedDialogDismissed", enabled);
		prefsEditor.commit();
	}
	
	public ArrayList<String> getNotificationsIconsWhiteList()
	{		
		return getSemicolonSeparatedList("NotificationsIconsWhiteList");
	}
	
	
	public void setDoNotDisplayKitKatSDCardWarning(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("DoNotDisplayKitKatSDCardWarning", enabled);
		prefsEditor.commit();
	}
	public ArrayList<String> getNotificationsIconsBlackList()
	{		
		return getSemicolonSeparatedList("NotificationsIconsBlackList");
	}
	
	public void setSystemLongPressActionVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsSystemLongPressActionVisible", enabled);
		prefsEditor.commit();
	}

	/**
	 * Only a missing key falls back to the four built-in messages. Once an empty list has been
	 * saved, the stored empty string yields no messages.
	 */
	public ArrayList<String> getWhatsAppQuickMessages()
	{		
		return getTildeSeparatedList("WhatsAppQuickMessages", "I'm in a meeting;~I'm at the theater;~I'm driving;~LOL");
	}
	
	
	public void setMuteNotificationsVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsMuteNotificationsVisible", enabled);
		prefsEditor.commit();
	}
	
	public int getHeadsUpAlpha()
	{
		return getPreferences().getInt("HeadsUpAlpha", 100);
	}
	
	public void setHideNotificationsVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsHideNotificationsVisible", enabled);
		prefsEditor.commit();
	}
	
	/**
	 * Returns -1 when unset. setHeadsUpTimeout stores any int unchanged.
	 */
	public int getHeadsUpTimeout()
	{
		return getPreferences().getInt("HeadsUpTimeout", -1);
	}
	
	public void setSnoozeVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsSnoozeVisible", enabled);
		prefsEditor.commit();
	}
	
	public void setCreateRuleVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsCreateRuleVisible", enabled);
		prefsEditor.commit();
	}
	
	public boolean isNotificationClearedOnHeadsUpDismiss()
	{
		return getPreferences().getBoolean("NotificationClearedOnHeadsUpDismiss", true);
	}
	
	public void setClearNotificationVisible(boolean enabled)
	{
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsClearNotificationVisible", enabled);
		prefsEditor.commit();
	}
	
	
	public boolean isAllNotificationsExpandableEnabled()
	{
		return getPreferences().getBoolean("AllNotificationsExpandableEnabled", true);
	}
	
	public void setRemoveWhatsappReplyAction(boolean enabled) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		prefsEditor.putBoolean("IsRemoveWhatsappReplyAction", enabled);
		prefsEditor.commit();
	}
	
	public boolean isExpandAllNotificationsEnabled()
	{
		return getPreferences().getBoolean("ExpandAllNotificationsEnabled", true);
	}

		
	/**
	 * An unset value yields new Date(0), the epoch, not null. initFirstInstallDate relies on that
	 * raw 0 to tell whether a date was ever saved.
	 */
	public Date getFIDT()
	{
		long fidt = getPreferences().getLong("FIDT", 0);
		return new Date(fidt);
	}
	
	/**
	 * Writes only while FIDT is still 0 and a SharedApplication instance exists. Once a value is
	 * set, later calls keep it. With no instance the call does nothing and can simply be repeated
	 * later.
	 */
	public void initFirstInstallDate()
	{
		long fidt = getPreferences().getLong("FIDT", 0);
		if (fidt == 0 && SharedApplication.getInstance() != null)
			setFIDT(SharedApplication.getInstance().getFirstRunDate());
	}
}
