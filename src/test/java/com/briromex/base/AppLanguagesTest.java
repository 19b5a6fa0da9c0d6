package com.briromex.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLanguagesTest {

    @Test
    public void choosingALanguageSwitchesTheLocaleAndTheCurrentLanguageName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("English", AppLanguages.getCurrentLanguageName(context));

        AppLanguages.setAppLocale(context, "Deutsch");
        assertEquals("de", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Deutsch", AppLanguages.getCurrentLanguageName(context));

        // The two Chinese rows differ only by country, which the resource value carries.
        AppLanguages.setAppLocale(context, "繁體中文");
        assertEquals("TW", context.getResources().getConfiguration().locale.getCountry());
        assertEquals("繁體中文", AppLanguages.getCurrentLanguageName(context));

        // An unknown name falls back to English.
        AppLanguages.setAppLocale(context, "Klingon");
        assertEquals("English", AppLanguages.getCurrentLanguageName(context));
    }
}
