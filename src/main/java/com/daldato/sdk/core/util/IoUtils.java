package com.daldato.sdk.core.util;

import com.briromex.base.log.Logger;
import com.daldato.core.notify.AppContext;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Names of the notify module's directories, and small stream helpers.
 */
public class IoUtils {

    /**
     * The app's package name.
     */
    public static String getPackageName() {
        return AppContext.get().getPackageName();
    }

    /**
     * The app's own directory name under a storage root: its package name.
     */
    public static String getAppDirName() {
        return getPackageName();
    }

    /**
     * The directory under external storage that holds the apps' own directories.
     */
    public static String getExternalSubDirName() {
        return "Android/data";
    }

    /**
     * The notify module's directory inside each cache root.
     */
    public static String getSubDirName() {
        return "notify";
    }

    /**
     * Makes the directory and its parents when missing.
     */
    public static void ensureDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn("IoUtils", "cannot make directory " + path);
        }
    }

    /**
     * Closes the stream, ignoring null and errors.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more to do with a stream that will not close.
        }
    }
}
