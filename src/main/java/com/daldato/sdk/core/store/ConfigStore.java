package com.daldato.sdk.core.store;

import android.content.SharedPreferences;

import com.briromex.base.PreferenceStore;
import com.daldato.core.notify.AppContext;

/**
 * The notify module's stored state ("notify_config" preferences): the last config text the
 * server sent, and which notify items were opened.
 */
public class ConfigStore {

    private static final PreferenceStore store = new PreferenceStore() {
        @Override
        protected SharedPreferences createPrefs() {
            return AppContext.get().getSharedPreferences("notify_config", 0);
        }
    };

    /**
     * The stored config text, or null when none was stored.
     */
    public static String getCachedConfig() {
        return store.getString("config", null);
    }

    public static void markOpened(String notifyId) {
        store.putBoolean("opened_" + notifyId, true);
    }
}
