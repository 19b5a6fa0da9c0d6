/*
 * Typed get and put access over a SharedPreferences instance supplied by a subclass through
 * createPrefs. The instance is cached after the first access unless a subclass turns caching off,
 * in which case createPrefs runs on every call. Puts use apply, which updates memory at once and
 * writes to disk in the background, while remove uses commit, which writes before returning.
 */
package com.briromex.base;

import android.content.SharedPreferences;

public abstract class PreferenceStore {
    /**
     * Cached instance; null before first use and whenever caching is disabled.
     */
    private SharedPreferences prefs;

    /**
     * Subclasses may override this to return false and get a fresh instance from createPrefs on
     * every access.
     */
    protected boolean isCachingEnabled() {
        return true;
    }

    protected abstract SharedPreferences createPrefs();

    // Reuses the cached instance only while caching is enabled
    private SharedPreferences resolvePrefs() {
        if (!isCachingEnabled()) {
            // Dropping the cache here means that if caching is later turned on again, a new
            // instance is created rather than an old one reused.
            prefs = null;
            return createPrefs();
        } else {
            if (prefs == null) {
                prefs = createPrefs();
            }
            return prefs;
        }
    }

    public void remove(final String key) {
        // commit writes synchronously on the caller's thread; its success result is not checked.
        resolvePrefs().edit().remove(key).commit();
    }

    public int getInt(String key, int defValue) {
        return resolvePrefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        resolvePrefs().edit().putInt(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return resolvePrefs().getFloat(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        resolvePrefs().edit().putFloat(key, value).apply();
    }

    public void putString(final String key, String value) {
        resolvePrefs().edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return resolvePrefs().getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return resolvePrefs().getLong(key, defValue);
    }

    public void putLong(final String key, long value) {
        resolvePrefs().edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return resolvePrefs().getBoolean(key, defValue);
    }

    public void putBoolean(final String key, boolean value) {
        resolvePrefs().edit().putBoolean(key, value).apply();
    }

}
