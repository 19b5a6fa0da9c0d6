package com.daldato.sdk.core.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.briromex.base.PreferenceStore;

import java.lang.reflect.Field;

/**
 * For tests that read or write the notify module's stored state. ConfigStore keeps the
 * preferences it first opened in a static field, and all tests run in one process, each with its
 * own app: without this, a later test's ConfigStore would use an earlier test's preferences.
 */
public final class ConfigStoreTestSupport {

    private ConfigStoreTestSupport() {
    }

    /** Drops ConfigStore's cached preferences and returns the ones it will open for this app. */
    public static SharedPreferences freshPrefs(Context context) throws Exception {
        Field store = ConfigStore.class.getDeclaredField("store");
        store.setAccessible(true);
        Field prefs = PreferenceStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(store.get(null), null);
        return context.getSharedPreferences("notify_config", 0);
    }
}
