package com.duapps.screen.recorder.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the system build.prop file, loaded once. The vendor checks read their keys from it.
 */
class BuildProp {

    private static BuildProp instance;
    private final Properties properties;

    private BuildProp() throws IOException {
        properties = new Properties();
        // If loading fails, the IOException reaches the caller of getInstance and the instance
        // stays null, so the next call tries again.
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * @return the singleton instance, lazily loaded.
     */
    public static BuildProp getInstance() throws IOException {
        if (instance == null) {
            synchronized (BuildProp.class) {
                // Checked again under the lock so that only one thread constructs the instance.
                if (instance == null) {
                    instance = new BuildProp();
                }
            }
        }
        return instance;
    }

    /**
     * Gets a property
     *
     * @param name the property name
     * @return the value
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Gets a property and returns <code>defaultValue</code> if not found.
     */
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
