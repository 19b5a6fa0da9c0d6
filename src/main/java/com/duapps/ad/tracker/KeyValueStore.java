package com.duapps.ad.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.briromex.base.PreferenceStore;

/**
 * A named preferences file holding strings.
 */
class KeyValueStore extends PreferenceStore {
    private final Context context;
    private final String name;

    KeyValueStore(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    protected SharedPreferences createPrefs() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
