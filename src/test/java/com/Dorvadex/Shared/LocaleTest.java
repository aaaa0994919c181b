package com.Dorvadex.Shared;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    @Test
    public void changeLocaleSwitchesAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        new LocaleSettings().changeLocale(context, Language.German.getCode());
        assertEquals("de", context.getResources().getConfiguration().locale.getLanguage());
    }
}
