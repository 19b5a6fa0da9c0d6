/*
 * Persists whether the GIF feature is enabled, as the boolean "enable" in the app's private
 * SharedPreferences file "sp_gif".
 */
package com.duapps.screen.recorder.main.gif;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.PreferenceStore;

public class GifSettings {
    private static PreferenceStore prefs = new PreferenceStore() {
        @Override
        protected SharedPreferences createPrefs() {
            return GIFMakerApp.getInstance().getSharedPreferences("sp_gif", Context.MODE_PRIVATE);
        }
    };

    static void setEnabled(boolean enable) {
        prefs.putBoolean("enable", enable);
    }

    static boolean isEnabled() {
        // Returns false until setEnabled has stored a value.
        return prefs.getBoolean("enable", false);
    }
}
