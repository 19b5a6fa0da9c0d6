/*
 * Stores the last time each activity was used for each share type, in a private SharedPreferences
 * file named sp_share obtained through the application instance.
 */
package com.duapps.screen.recorder.main.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.PreferenceStore;

public class ShareTimeStore {
    private static PreferenceStore prefs = new PreferenceStore() {
        @Override
        protected SharedPreferences createPrefs() {
            return GIFMakerApp.getInstance().getSharedPreferences("sp_share", Context.MODE_PRIVATE);
        }
    };

    /**
     * The key joins activity name and type with no separator; a key that was never written reads
     * 0.
     */
    public static long getLastUseTime(String actName, int type) {
        return prefs.getLong("lastUseTime" + actName + type, 0L);
    }

    public static void setLastUseTime(String actName, int type, long time) {
        prefs.putLong("lastUseTime" + actName + type, time);
    }

}
