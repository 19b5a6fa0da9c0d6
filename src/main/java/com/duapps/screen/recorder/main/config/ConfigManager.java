package com.duapps.screen.recorder.main.config;

import android.util.SparseArray;

/**
 * Holds the remote config texts of the app, one JSON text per numbered slot: slot 1 is the
 * caption font list, slot 2 the rate guide switch.
 *
 * The remote config channel that filled these slots is not part of this project, so this is a
 * plain in-memory store: it is empty by default (no fonts, rate guide on) and is filled through
 * {@link #setConfig(int, String)} by the app's settings or by tests.
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private final SparseArray<String> configs = new SparseArray<>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the JSON text stored in the given slot, or null when the slot is empty.
     */
    public synchronized String getConfig(int slot) {
        return configs.get(slot);
    }

    /**
     * Stores the JSON text of a slot; null empties the slot.
     */
    public synchronized void setConfig(int slot, String json) {
        if (json == null) {
            configs.remove(slot);
        } else {
            configs.put(slot, json);
        }
    }
}
