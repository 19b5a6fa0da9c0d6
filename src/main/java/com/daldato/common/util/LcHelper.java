package com.daldato.common.util;

import android.content.Context;

import java.util.Locale;

/**
 * The user's language and country code ("lc"), e.g. "en_US", from the app's current locale.
 */
public class LcHelper {

    public static String getLc(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
