/*
 * Reports whether this app's emoji accessibility service is switched on by reading the system's
 * secure settings. It checks the global accessibility flag first, then walks the colon-separated
 * list of enabled services and compares each entry, ignoring case, with "package/canonical class
 * name". It returns false when the flag is not 1, when the list is null, or when no entry matches.
 */
package com.duapps.gifmaker.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.daldato.sdk.core.util.IoUtils;
import com.duapps.gifmaker.autoemoji.EmojiAccessibilityService;
import com.briromex.base.log.Logger;

public class AccessibilityUtils {
    public static boolean isAccessibilityEnabled(Context context) {
        String packageName = IoUtils.getPackageName();
        String className = EmojiAccessibilityService.class.getCanonicalName();
        // Entries in the enabled-services setting take this package + "/" + fully qualified class
        // form, so the strings can be compared directly.
        String service = packageName + "/" + className;
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            Logger.debug("AccessibilityUtils", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting leaves accessibilityEnabled at 0, so the method falls through to
            // false.
            Log.e("AccessibilityUtils", "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            Logger.debug("AccessibilityUtils", "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // For example, "a/b.C:pkg/x.Y" yields "a/b.C" and then "pkg/x.Y". The first entry
                // equal to service, ignoring case, returns true.
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Logger.debug("AccessibilityUtils", "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Logger.debug("AccessibilityUtils", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Logger.debug("AccessibilityUtils", "***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }
}
