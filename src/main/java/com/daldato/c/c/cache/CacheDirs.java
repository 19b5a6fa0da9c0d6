/*
 * Resolves and creates the app's "download" and ".cache" cache directories, choosing a root from
 * storage permissions and API level, and moves data left under the older shared root into the
 * newer one. Public getters go through resolveDirWithDefault, which passes the static
 * useSharedRoot flag to resolveDir. Once migrateLegacyDirs clears that flag, later lookups place
 * directories under externalRootAlt instead of sharedRoot. Every root is computed once, when the
 * class loads, from AppContext and Environment.
 */
package com.daldato.c.c.cache;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.daldato.sdk.base.DebugConfig;
import com.briromex.base.log.Logger;
import com.daldato.core.notify.AppContext;
import com.daldato.sdk.core.util.FileUtils;
import com.daldato.sdk.core.util.IoUtils;

import java.io.File;
import java.io.IOException;

/**
 * 公共缓存目录。
 */
public class CacheDirs {

    private static final File cacheDir = AppContext.get().getCacheDir();
    private static final File externalDir = Environment.getExternalStorageDirectory();
    /**
     * The old shared location. The migration reads from here, and while useSharedRoot is true, new
     * directories are also placed here when storage permissions are granted.
     */
    private static final File sharedDir = new File(externalDir, "dianxin");
    private static final File sharedRoot = new File(sharedDir, IoUtils.getAppDirName());
    private static final File externalRoot = new File(externalDir, IoUtils.getExternalSubDirName());
    private static final File externalRootAlt = new File(externalRoot, IoUtils.getAppDirName());
    private static final File externalFilesDir = AppContext.get().getExternalFilesDir(null);

    /**
     * Starts true and is cleared only by migrateLegacyDirs. Nothing sets it back.
     */
    private static boolean useSharedRoot = true;

    /**
     * 获得 .cache 目录下的缓存目录，不使用应用内部缓存目录。
     * 
     * @param cacheName 缓存名称
     * @return 文件对象
     */
    public static File getCacheFile(String cacheName) {
        // Same as getDotCacheFile(false, cacheName), so the root still depends on storage
        // permissions and API level.
        return getDotCacheFile(false, cacheName);
    }

    private static File resolveDirWithDefault(String dirName, String cacheName, boolean external) {
        return resolveDir(dirName, cacheName, external, useSharedRoot);
    }

    /**
     * Picks the root in this order: cacheDir when external is true; the shared or alternate
     * external root when both storage permissions are granted; externalFilesDir on API 19 and
     * later; otherwise cacheDir. Example: dirName "download", no permissions, API 21, cacheName "
     * img " gives externalFilesDir/download/<sub dir>/img.
     */
    private static File resolveDir(String dirName, String cacheName, boolean external, boolean shared) {
        File rootDir;
        if (external) {
            rootDir = new File(cacheDir, dirName);
        } else if (hasWriteStoragePermission() && canReadExternalStorage()) {
            rootDir = new File(shared ? sharedRoot : externalRootAlt, dirName);
        } else if (Build.VERSION.SDK_INT >= 19) {
            rootDir = new File(externalFilesDir, dirName);
        } else {
            rootDir = new File(cacheDir, dirName);
        }

        File dir = new File(rootDir, IoUtils.getSubDirName());
        if (cacheName != null) {
            // Trimming means a blank or whitespace-only name leaves the result at the sub
            // directory level, with no extra segment.
            cacheName = cacheName.trim();
            if (cacheName.length() > 0) {
                dir = new File(dir, cacheName);
            }
        }

        // The directory exists before it is returned, so callers can write into it at once.
        IoUtils.ensureDir(dir.getPath());

        return dir;
    }

    /**
     * 获得 download 目录下的缓存目录。
     * 
     * @param external 为 true 时使用应用内部缓存目录
     * @param cacheName 缓存名称
     * @return 文件对象
     */
    public static File getDownloadFile(boolean external, String cacheName) {
        return resolveDirWithDefault("download", cacheName, external);
    }

    /**
     * 尝试将缓存数据从旧根目录迁移到新根目录。
     * 
     * @return 操作是否被执行
     */
    public static boolean migrateLegacyDirs() {
        boolean migrated = false;
        migrated = migrateDir("download");
        // The call sits before the || so .cache is still migrated when download already returned
        // true. The result is true if either old directory existed.
        migrated = migrateDir(".cache") || migrated;
        // Cleared whether or not anything moved, so every later default lookup resolves under
        // externalRootAlt. The migration also targets that root when permissions are granted.
        useSharedRoot = false;

        return migrated;
    }

    /**
     * 获得 .cache 目录下的缓存目录。
     * 
     * @param external 为 true 时使用应用内部缓存目录
     * @param cacheName 缓存名称
     * @return 文件对象
     */
    public static File getDotCacheFile(boolean external, String cacheName) {
        return resolveDirWithDefault(".cache", cacheName, external);
    }

    private static boolean hasWriteStoragePermission() {
        int ret = AppContext.get().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return ret == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean migrateDir(String dirName) {
        boolean migrated = false;
        File prevRoot = new File(sharedRoot, dirName);
        File prevDir = new File(prevRoot, IoUtils.getSubDirName());
        if (prevDir.exists()) {
            try {
                if (DebugConfig.logEnabled) {
                    Logger.log("Start migrate directory: " + prevDir.getPath());
                }

                // With shared set to false and a null name, this gives the new root's sub
                // directory for dirName, already created, as the move target.
                File targetDir = resolveDir(dirName, null, false, false);
                FileUtils.moveDir(prevDir, targetDir);
                FileUtils.deleteDir(prevDir);

                if (DebugConfig.logEnabled) {
                    Logger.log("Finish migrate directory: " + targetDir.getPath());
                }
            } catch (IOException e) {
                if (DebugConfig.logEnabled) {
                    Logger.log("Error to migrate root path", e);
                }
            }

            // Set as soon as the old directory existed, including when the move threw and was only
            // logged.
            migrated = true;
        } else if (DebugConfig.logEnabled) {
            Logger.log("Skip migrate: source file not exists.");
        }

        return migrated;
    }

    private static boolean canReadExternalStorage() {
        // Below API 16 there is no read permission to check, so reading is assumed possible.
        if (Build.VERSION.SDK_INT >= 16) {
            int perm = AppContext.get().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return perm == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
