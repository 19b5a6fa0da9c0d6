package com.briromex.base;

import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file supplied by createPrefs. Subclasses can turn off caching by
 * overriding isCachingEnabled.
 */
public abstract class PreferenceStore {
    private SharedPreferences prefs;

    protected boolean isCachingEnabled() {
        return true;
    }

    protected abstract SharedPreferences createPrefs();

    // Reuses the cached instance only while caching is enabled
    private SharedPreferences resolvePrefs() {
        if (!isCachingEnabled()) {
            // Clearing the cache here means that if caching is enabled again, it starts from a
            // fresh createPrefs call.
            prefs = null;
            return createPrefs();
        } else {
            if (prefs == null) {
                prefs = createPrefs();
            }
            return prefs;
        }
    }

    public void remove2(final String key) {
        // commit writes synchronously and blocks until stored. The put methods use apply, which
        // updates memory at once and writes to disk in the background.
        resolvePrefs().edit().remove(key).commit();
    }

    public int getInt2(String key, int defValue) {
        return resolvePrefs().getInt(key, defValue);
    }

    public void putInt2(String key, int value) {
        resolvePrefs().edit().putInt(key, value).apply();
    }

    public float getFloat2(String key, float defaultValue) {
        return resolvePrefs().getFloat(key, defaultValue);
    }

    public void putFloat2(String key, float value) {
        resolvePrefs().edit().putFloat(key, value).apply();
    }

    public void putString2(final String key, String value) {
        resolvePrefs().edit().putString(key, value).apply();
    }

    public String getString2(String key, String defValue) {
        return resolvePrefs().getString(key, defValue);
    }

    public long getLong2(String key, long defValue) {
        return resolvePrefs().getLong(key, defValue);
    }

    public void putLong2(final String key, long value) {
        resolvePrefs().edit().putLong(key, value).apply();
    }

    public boolean getBoolean2(String key, boolean defValue) {
        return resolvePrefs().getBoolean(key, defValue);
    }

    public void putBoolean2(final String key, boolean value) {
        resolvePrefs().edit().putBoolean(key, value).apply();
    }

}
