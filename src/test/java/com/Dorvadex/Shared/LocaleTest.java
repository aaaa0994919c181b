/*
 * Checks that LocaleSettings sets the application's resource configuration to the locale of a
 * Language code, both when a language is chosen and when the stored choice is applied at start-up.
 * It also checks that languages with a region map to and from their full locale, for example
 * Chinese to and from zh-CN.
 */
package com.Dorvadex.Shared;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    @Test
    public void changeLocaleSwitchesAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        // The resource configuration is read back from the same application context that was
        // passed in.
        new LocaleSettings().changeLocale(context, Language.German.getCode());
        assertEquals("de", context.getResources().getConfiguration().locale.getLanguage());
    }

    // Codes with a region give a locale of that language and region.
    @Test
    public void languagesWithARegionGetTheirLocale() {
        Context context = RuntimeEnvironment.getApplication();
        // fromLocale maps a language-and-region locale back to its enum constant.
        assertEquals(Language.Chinese, Language.fromLocale(Locale.SIMPLIFIED_CHINESE));

        new LocaleSettings().changeLocale(context, Language.French.getCode());
        assertEquals(Locale.FRANCE, context.getResources().getConfiguration().locale);
        new LocaleSettings().changeLocale(context, Language.Chinese.getCode());
        assertEquals(Locale.SIMPLIFIED_CHINESE, context.getResources().getConfiguration().locale);

        // As at start-up with Russian chosen on an English device.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("Local", Language.Russian.name()).commit();
        new LocaleSettings().applyLocale(context);
        // Russian comes out with its region as well, ru-RU, not just "ru".
        assertEquals(new Locale("ru", "RU"), context.getResources().getConfiguration().locale);
    }
}
