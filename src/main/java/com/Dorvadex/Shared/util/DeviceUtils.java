/*
 * Reads account and location details from device services: the first Google account and a
 * two-letter country code, each with a fixed fallback ("" or "NA") instead of null.
 */
package com.Dorvadex.Shared.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.Dorvadex.Shared.SharedApplication;

import java.util.Locale;

public class DeviceUtils {
	public static Account findGoogleAccount(AccountManager am) {
		Account[] list = am.getAccountsByType("com.google");

		// Returns whichever account the AccountManager lists first; null when there is none, which
		// getGoogleAccountName turns into an empty string.
		if (list.length > 0) {
			return list[0];
		}
		return null;
	}

	public static String getGoogleAccountName(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = findGoogleAccount(am);

		return account == null ? "" : account.name;
	}
	
	/**
	 * retrieving the country code from the sim, falling back to the network
	 * unless the phone is a CDMA phone
	 * 
	 * @return users country code in 2 letter format (us/uk/au)
	 *         or NA if it could not be retrieved
	 */
	public static String getCountryCode(Context context) {
		if (context == null){
			context = SharedApplication.getAppContext();
		}

		if (context == null) return "NA";

		// Any exception from the telephony service, including a missing service, yields "NA"; a
		// code must have exactly two characters and is lowercased with Locale.US so the device
		// locale cannot change its letters.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = tm.getSimCountryIso();
			if ((countryCode != null) && (countryCode.length() == 2))
				return countryCode.toLowerCase(Locale.US);

			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// don't return the network country code for a CDMA phone
				return "NA";
			} else {
				countryCode = tm.getNetworkCountryIso();
				if ((countryCode != null) && (countryCode.length() == 2))
					return countryCode.toLowerCase(Locale.US);
				else
					return "NA";
			}
		} catch (Exception e) {}
		return "NA";
	}
}
