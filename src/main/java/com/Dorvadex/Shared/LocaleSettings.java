/*
 * Keeps locale and app settings in the private "AppSettings" preferences of the application
 * context. getLocale reads a Language constant name saved under "Local", falling back to the
 * device locale or English. applyLocale and changeLocale push a locale into the resources
 * configuration. changeLocale maps Hebrew to an installed Hebrew locale and reports each new
 * language to analytics once.
 */
package com.Dorvadex.Shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;

import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.Analytics;
import com.Dorvadex.Shared.util.DeviceUtils;

import java.io.File;
import java.util.Locale;

public class LocaleSettings {
	/**
	 * Computed once per process from the device default and shared by all instances; it is only
	 * the fallback for the saved choice.
	 */
	private static Language currentLocale;
	private TaggedLogger log = new TaggedLogger(LocaleSettings.class, "Settings");

	/**
	 * On first use, finds the first available iw/he locale and saves it; later calls return the
	 * saved one. If none is found, value comes back unchanged.
	 */
	private String resolveHebrewLocale(String value) {
		SharedPreferences p = getPreferences();
		String installedHebrewLocal = p.getString("InstalledHebrewLocale", "");
		if (TextUtils.isEmpty(installedHebrewLocal)) {
			Locale availableLocales[] = Locale.getAvailableLocales();
			for (Locale locale : availableLocales) {
				if (locale.toString().toLowerCase().startsWith("iw") || locale.toString().toLowerCase().startsWith("he")) {
					installedHebrewLocal = locale.toString();
					
					SharedPreferences.Editor editor = p.edit();
					editor.putString("InstalledHebrewLocale", installedHebrewLocal);
					editor.commit();
					
					value = installedHebrewLocal;
					break;
				}
			}
		}
		else {
			value = installedHebrewLocal;
		}
		return value;
	}

	/**
	 * Sends the event only when the language differs from the last one sent, so repeated changes
	 * to the same language are not tracked twice.
	 */
	private void saveCustomLocale(String locale, String userData) {
		SharedPreferences sp = getPreferences();
		String lastSavedLocale = sp.getString("GA_CUSTOM_LOCALE", "");
		if (!locale.equals(lastSavedLocale)) {
			Analytics.trackEvent(SharedApplication.getInstance(), "Localization", locale, userData);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("GA_CUSTOM_LOCALE", locale);
			editor.commit();
		}
	}

	public Language getLocale() {
		if (currentLocale == null) {
			currentLocale = Language.fromLocale(Locale.getDefault());
			if (currentLocale == null)
				currentLocale = Language.English;
		}
		// "Local" must hold a constant name such as "French"; valueOf throws
		// IllegalArgumentException for any other string.
		return Language.valueOf(getPreferences().getString("Local", currentLocale.toString()));
	}

	public void setFirstError561Time(long firstError561Time) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("FirstError561Time", firstError561Time);
		editor.commit();
	}

	public void applyLocale(Context context) {
		String defaultLocale = Locale.getDefault().toString();
		// Nothing changes when the codes already agree, for example "fr_FR" on a device set to
		// fr_FR.
		if (!getLocale().getCode().equals(defaultLocale)) {
			Locale locale = toLocale(getLocale().getCode());
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
	}

	// A code such as "fr_FR" holds language and region, which Locale takes apart.
	private static Locale toLocale(String code) {
		// "fr_FR" becomes Locale("fr","FR"), and "de" becomes Locale("de","").
		String[] parts = code.split("_");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
	}

	public void changeLocale(Context context, String value) {
		if (value.startsWith("he") || value.startsWith("iw"))
			value = resolveHebrewLocale(value);
		log.debug("ChangeLocale - value is " + value);

		// An empty value selects the device default.
		Locale locale = (value.equals("") ? Locale.getDefault() : toLocale(value));
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

		String language = "";
		try {
			// getISO3Language can throw MissingResourceException, which leaves "NA".
			language = locale.getISO3Language();
		} catch (Exception e) {
			log.logException(e);
		}
		if (TextUtils.isEmpty(language))
			language = "NA";
		String region = "";
		try {
			// Falls back to the two-letter country when no three-letter code exists.
			region = Locale.getDefault().getISO3Country();
		} catch (Exception e) {
			region = Locale.getDefault().getCountry();
		}
		if (TextUtils.isEmpty(region))
			region = "NA";
		// Builds "<country code>;<region>-<language>", for example "<country code>;FRA-fra".
		String userData = (DeviceUtils.getCountryCode(context) + ";" + region + "-" + language);
		log.debug("Local changed to " + locale.getLanguage() + ", User data: " + userData);
		// Tracked by two-letter language, so fr_FR and fr_CA count as the same locale.
		saveCustomLocale(locale.getLanguage(), userData);
	}

	public String getRecordingFolder() {
		SharedPreferences p = getPreferences();
		String directory = p.getString("RecordingFolderUri",
				new File(Environment.getExternalStorageDirectory(), SharedApplication.getInstance().getDataFolderName()).getAbsolutePath()); 
		File file = new File(directory);
		// mkdir creates only the last level and its result is ignored; existence and write access
		// are checked next.
		file.mkdir();
		if (!file.exists() || !file.canWrite()) {
			log.error("Could not access Recording folder: " + file.getAbsolutePath() + ", Exists: " + file.exists() + ", Can Write: " + file.canWrite());
			// Falls back to the app's internal files directory.
			directory = SharedApplication.getAppContext().getFilesDir().getAbsolutePath();
		}
		else
			directory = file.getAbsolutePath();
		return directory;
	}

	public long getFirstError561Time() {
		// 0 means no time has been stored.
		return (getPreferences().getLong("FirstError561Time", 0));
	}
	
	/**
	 * Returns null when no application context is available.
	 */
	protected SharedPreferences getPreferences() {
		SharedPreferences settings = null;
		Context appContext = SharedApplication.getAppContext();
		if (appContext != null) {
			settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		}
		return settings;
	}
}
