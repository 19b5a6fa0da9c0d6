package com.briromex.base.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Finds the storage places the app can save to: the primary shared storage ("internal") and a
 * removable SD card, and tells whether a place is mounted and writable.
 */
public class StorageHelper {

    /**
     * The root of the first removable SD card, or null when there is none. The card is found
     * through the app's own directories on each volume (".../Android/data/<package>/files").
     */
    public static String getExternalStoragePath(Context context) {
        File appDir = getRemovableAppDir(context);
        if (appDir == null) {
            return null;
        }
        String path = appDir.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        return index > 0 ? path.substring(0, index) : path;
    }

    /**
     * The place to use when the SD card root cannot be written: the app's own directory on the
     * card, which needs no permission, or else the internal storage.
     */
    public static String getDefaultStoragePath(Context context) {
        File appDir = getRemovableAppDir(context);
        if (appDir != null) {
            return appDir.getAbsolutePath();
        }
        return getInternalStoragePath(context);
    }

    /**
     * The primary shared storage root.
     */
    public static String getInternalStoragePath(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * True when there is an SD card and the app can write to its root.
     */
    public static boolean hasSdCardAccess(Context context) {
        String path = getExternalStoragePath(context);
        return path != null && isMounted(path) && isWritable(path);
    }

    /**
     * True when the path is on a mounted volume. A path that is not a volume the system knows
     * counts as mounted when it is an existing directory.
     */
    public static boolean isMounted(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        String state = Environment.MEDIA_UNKNOWN;
        if (Build.VERSION.SDK_INT >= 21) {
            state = Environment.getExternalStorageState(dir);
        }
        if (Environment.MEDIA_UNKNOWN.equals(state)) {
            return dir.isDirectory();
        }
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when a file can really be made in the directory: a path can look right and still
     * refuse writes (e.g. an SD card root without permission).
     */
    public static boolean isWritable(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory() || !dir.canWrite()) {
            return false;
        }
        File probe = new File(dir, ".write_probe_" + System.nanoTime());
        try {
            boolean created = probe.createNewFile();
            probe.delete();
            return created;
        } catch (IOException e) {
            return false;
        }
    }

    // The app's files directory on the first removable volume, or null.
    private static File getRemovableAppDir(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return null;
        }
        // The first entry is the primary storage; removable cards follow it.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return dir;
            }
        }
        return null;
    }
}
