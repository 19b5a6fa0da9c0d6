/*
 * Decides where files are stored, choosing between a user-selected storage path and the internal
 * storage path provided by StorageHelper. buildFilePath appends a filename to
 * getStoragePathOrDefault. That method uses the selected path only while AppSettings.getArl() is
 * non-zero and the path is mounted and writable; otherwise it resets the setting to 0 and falls
 * back to getStoragePath. getStoragePath reports the path and its mount state to EventTracker and
 * throws StorageException when the internal path is empty or does not exist.
 */
package com.duapps.screen.recorder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.briromex.base.AppSettings;
import com.briromex.base.stats.EventTracker;
import com.briromex.base.storage.StorageHelper;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    private static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * Creates a full file path under the storage path.
     *
     * @param filename such as Download.ogg
     *
     * @return full path.
     */
    public static String buildFilePath(Context ctx, String filename) throws StorageException {

        // A null filename becomes empty, so the result is the storage path plus a trailing
        // separator, e.g. "/base" gives "/base/".
        if (filename == null) {
            filename = "";
        }

        StringBuilder sb = new StringBuilder(64);
        final String storagePath = getStoragePathOrDefault(ctx);
        sb.append(storagePath).append(File.separator).append(filename);
        return sb.toString();
    }

    /**
     * 为防止路径正确，而实际无法写入，需要加上该判断
     */
    public static String getAvailableStoragePath(final Context context, final boolean forUserCfg) {
        final String dir = StorageHelper.getExternalStoragePath(context);
        String r = null;
        if (dir != null && StorageHelper.isMounted(dir)) {
            if (StorageHelper.isWritable(dir)) {
                r = dir;
            } else if (forUserCfg) {
                // 用户用于配置的情况下，不使用可能有问题的自定义路径
                r = StorageHelper.getDefaultStoragePath(context);
            }
        }
        return r;
    }

    /**
     * Gets the file extension, like .ogg
     *
     * @param filePath file path to process
     *
     * @return extension, null if the filename wasn't in the right form (no extension)
     */
    public static String getFileExtension(String filePath) {
        File file = new File(filePath);

        // Only the last path segment is searched, so a dot in a directory name is ignored:
        // "a/b.tar.gz" gives ".gz", and a name ending in a dot gives ".".
        int dotPosition = file.getName().lastIndexOf(".");
        if (dotPosition == -1) {
            return null;
        }
        String extension = file.getName().substring(dotPosition);
        return extension;
    }

    /**
     * @return true if there is avaliable storage
     */
    public static boolean isStorageAvailable(Context ctx) {
        // Writability is checked again because getAvailableStoragePath can fall back to the
        // default path without testing it.
        final String availableStoragePath = getAvailableStoragePath(ctx, true);
        return availableStoragePath != null && StorageHelper.isWritable(availableStoragePath);
    }

    public static boolean isExternalWritable(Context ctx) {
        final String external = StorageHelper.getExternalStoragePath(ctx.getApplicationContext());
        return StorageHelper.isMounted(external) && StorageHelper.isWritable(external);
    }

    /**
     * @return the internal storage path
     * @throws StorageException if the internal storage path is empty or does not exist
     */
    public static String getStoragePath(Context ctx) throws StorageException {
        final String storage = StorageHelper.getInternalStoragePath(ctx.getApplicationContext());
        // The event is sent before validation, so it is reported even when the method then throws.
        EventTracker.getInstance().trackEvent("dugamebase", "storage_path", storage + " mounted: " + StorageHelper.isMounted(storage));

        if (!TextUtils.isEmpty(storage) && new File(storage).exists()) {
            return storage;
        } else {
            throw new StorageException("internal storage error");
        }
    }

    @SuppressWarnings("serial")
    static public class StorageException extends IOException {
        public StorageException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static String getStoragePathOrDefault(Context ctx) throws StorageException {
        // A non-zero value selects the user-chosen location. Once that location fails the
        // mount-and-writable check the value is cleared, so later calls go straight to internal
        // storage.
        final boolean userConfigured = AppSettings.getArl() != 0;
        String storagePath = null;
        if (userConfigured) {
            storagePath = getAvailableStoragePath(ctx, AppSettings.isUserExperienceProgramDisabled());
            final boolean available = StorageHelper.isMounted(storagePath) && StorageHelper.isWritable(storagePath);
            if (!available) {
                AppSettings.setArl(0); // revert back to default
                // fallthrough
            } else {
                return storagePath;
            }
        }
        return getStoragePath(ctx);
    }
}
