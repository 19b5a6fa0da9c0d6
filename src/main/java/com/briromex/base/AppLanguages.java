/*
 * Maps between language display names and locale codes, and applies a chosen language as the
 * locale of a context's resources. Each row of the table pairs a display name with a language code
 * and an optional country code. Lookups by display name give the codes used to build the Locale,
 * and a lookup by code plus country gives the name back. Names not in the table fall back to
 * English.
 */
package com.briromex.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class AppLanguages {

    /**
     * Each row is {display name, language code, country code}; the country is empty except for the
     * two Chinese rows, which share "zh" and differ only by "cn" or "tw". Lookups scan in order,
     * so the first matching row wins.
     */
    public static final String[][] languages = {
            {"Bahasa Indonesia", "in", ""}, // 印尼文
            {"Bahasa Melayu", "ms", ""}, // 马来文
            {"čeština", "cs", ""}, // 捷克文
            {"Deutsch", "de", ""}, // 德文
            {"English", "en", ""}, // 英文
            {"Español", "es", ""}, // 西班牙
            {"Filipino", "fil", ""}, // 菲律宾
            {"Français", "fr", ""}, // 法文
            {"Italiano", "it", ""}, // 意大利文
            {"Nederlands", "nl", ""}, // 荷兰文
            {"Polski", "pl", ""}, // 波兰文
            {"Português", "pt", ""}, // 葡萄牙文
            {"Română", "ro", ""}, // 罗马尼亚语
            {"Tiếng Việt", "vi", ""}, // 越南
            {"Türkçe", "tr", ""}, // 土耳其
            {"Ελληνικά", "el", ""}, //希腊
            {"ру\u0301сский", "ru", ""}, // 俄罗斯
            {"українська", "uk", ""}, // 乌克兰
            {"हिन्दी", "hi", ""}, // 印地语
            {"ภาษาไทย", "th", ""}, //泰文
            {"বাংলা", "bn", ""},
            {"العربية", "ar", ""},
            {"한국어", "ko", ""}, //韩文
            {"日本語", "ja", ""}, //日文
            {"简体中文", "zh", "cn"},
            {"繁體中文", "zh", "tw"}
    };

    /**
     * The string resource is expected to hold language code and country joined, so "en" gives
     * "English" and "zhtw" gives "繁體中文".
     */
    public static String getCurrentLanguageName(Context context) {
        return getNameByLocale(context.getResources().getString(R.string.durec_current_language));
    }

    private static String getLanguageCode(String language) {
        for (String[] two : languages) {
            if (TextUtils.equals(two[0], language)) {
                return two[1];
            }
        }
        return "en";
    }

    /**
     * An unknown name gives "en" with an empty country, i.e. an English locale; the change is
     * written into the configuration of this context's Resources only.
     */
    public static void setAppLocale(Context context, String language) {
        final String lan = AppLanguages.getLanguageCode(language);
        String country = getCountryCode(language);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(lan, country);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static String getCountryCode(String language) {
        for (String[] two : languages) {
            if (TextUtils.equals(two[0], language)) {
                return two[2];
            }
        }
        return "";
    }

    /**
     * Compares against code+country concatenated, e.g. "zh"+"cn" matches "zhcn".
     */
    private static String getNameByLocale(String toGetLanguage) {
        for (String[] two : languages) {
            if (TextUtils.equals(two[1] + two[2], toGetLanguage)) {
                return two[0];
            }
        }
        return "English";
    }
}
