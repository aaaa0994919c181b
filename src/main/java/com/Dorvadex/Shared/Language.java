/*
 * Lists the languages the app offers, each with a string resource and a locale code. fromLocale
 * maps a Locale to one of them by comparing the code with Locale.toString() exactly. Hebrew is the
 * one exception: it is matched by prefix, so either "iw" or "he" on either side is accepted.
 */
package com.Dorvadex.Shared;

import java.util.Locale;

public enum Language {
	Arabic(R.string.local_Arabic, "ar"),
	Bulgarian(R.string.local_Bulgarian, "bg"),
	Catalan(R.string.local_Catalan, "ca"),
	Chinese(R.string.local_Chinese, "zh_CN"),
	Czech(R.string.local_Czech, "cs"),
	Danish(R.string.local_Danish, "da"),
	/**
	 * Chinese, English, French and Russian carry a region, so only that exact locale matches them
	 * in fromLocale.
	 */
	English(R.string.local_English, "en_US"),
	German(R.string.local_German, "de"),
	Greek(R.string.local_Greek, "el"),
	Spanish(R.string.local_Spanish, "es"),
	Estonian(R.string.local_Estonian, "et"),
	Finnish(R.string.local_Finnish, "fi"),
	French(R.string.local_French, "fr_FR"),
	Hindi(R.string.local_Hindi, "hi"),
	Croatian(R.string.local_Croatian, "hr"),
	Hungarian(R.string.local_Hungarian, "hu"),
	Italian(R.string.local_Italian, "it"),
	/**
	 * "iw" is the older Java code for Hebrew; fromLocale accepts "he" as well.
	 */
	Hebrew(R.string.local_Hebrew, "iw"),
	Japanese(R.string.local_Japanese, "ja"),
	Korean(R.string.local_Korean, "ko"),
	Lithuanian(R.string.local_Lithuanian, "lt"),
	Latvian(R.string.local_Latvian, "lv"),
	Dutch(R.string.local_Dutch, "nl"),
	Polish(R.string.local_Polish, "pl"),
	Portuguese(R.string.local_Portuguese, "pt"),
	Romanian(R.string.local_Romanian, "ro"),
	Russian(R.string.local_Russian, "ru_RU"),
	Slovak(R.string.local_Slovak, "sk"),
	Slovenian(R.string.local_Slovenian, "sl"),
	Serbian(R.string.local_Serbian, "sr"),
	Swedish(R.string.local_Swedish, "sv"),
	Thai(R.string.local_Thai, "th"),
	Turkish(R.string.local_Turkish, "tr"),
	Ukrainian(R.string.local_Ukrainian, "uk"),
	Vietnamese(R.string.local_Vietnamese, "vi"),
	;

	private int resId;
	private String code;

	Language(int resId, String code) {
		this.resId = resId;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Example: Locale("fr","FR") gives "fr_FR", which matches French, while "fr" or "fr_CA" match
	 * nothing; "he_IL" reaches Hebrew through the prefix test.
	 */
	public static Language fromLocale(Locale locale) {
		for (Language language : Language.values()) {
			if ((language.getCode().startsWith("iw") || language.getCode().startsWith("he")) && (locale.toString().startsWith("iw") || locale.toString().startsWith("he"))
					|| language.getCode().equals(locale.toString()))
				return language;
		}
		// This means no listed language matched.
		return null;
	}
};
