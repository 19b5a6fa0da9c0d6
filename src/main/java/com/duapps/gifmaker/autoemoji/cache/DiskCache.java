/*
 * Stores files in a cache directory under names made from a hash of each key, with an in-memory
 * LruCache of up to 500 key-to-path entries in front of the disk lookup. put makes an unlocked
 * check for an existing entry, then takes a per-key lock and checks again before moving or copying
 * the file in, so puts of one key run one at a time. getFile drops map entries whose file has
 * vanished. trimCache deletes the largest files once the directory grows past a limit, and clear
 * empties both the map and the directory. The directory path is read again whenever the storage
 * version setting changes.
 */
package com.duapps.gifmaker.autoemoji.cache;

import android.util.LruCache;

import com.daldato.sdk.core.util.FileUtils;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.CodecUtils;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.utils.ExifHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件缓存。
 */
public class DiskCache {
    private static final String TAG = "DiskBaseCache";
    private static DiskCache instance;

    /**
     * One monitor object per key, created on first use by runLockedByKey; nothing in this class
     * removes entries, so the map grows with the number of distinct keys.
     */
    private final ConcurrentHashMap<String, Object> keyLocks = new ConcurrentHashMap<String, Object>();
    /**
     * Key to absolute cached path, limited to 500 entries; when a key is not in the map, the
     * hashed path is checked on disk instead.
     */
    private final LruCache<String, String> lruCache = new LruCache<String, String>(500);
    /**
     * Storage version that cacheDir was resolved for; -1 forces a lookup on the first call.
     */
    private static int cachedVersion = -1;
    private static String cacheDir = null;

    public static DiskCache getInstance() {
        if (instance == null) {
            synchronized (DiskCache.class) {
                if (instance == null) {
                    instance = new DiskCache();
                }
            }
        }
        return instance;
    }

    private DiskCache() {
    }

    /**
     * Runs the task while holding a monitor unique to the key. The lock is first read without
     * synchronization, and only when it is absent is it checked again under keyLocks, so two
     * threads racing on a new key still share one lock object.
     */
    private void runLockedByKey(Runnable runnable, String key) {
        Object l = keyLocks.get(key);
        if (l == null) {
            synchronized (keyLocks) {
                l = keyLocks.get(key);
                if (l == null) {
                    l = new Object();
                    keyLocks.put(key, l);
                }
            }
        }

        synchronized (l) {
            runnable.run();
        }
    }

    /**
     * Returns true only when both files have equal length and equal bytes, read in 128-byte
     * chunks; a read error, or the two streams returning different chunk sizes, counts as
     * different.
     */
    private boolean isSameContent(File a, File b) {
        InputStream inputStreamA = null;
        InputStream inputStreamB = null;
        if (a.length() != b.length()) {
            return false;
        }
        try {
            inputStreamA = new FileInputStream(a);
            inputStreamB = new FileInputStream(b);
            byte[] bufA = new byte[128];
            byte[] bufB = new byte[128];
            while (true) {
                int lenA = inputStreamA.read(bufA);
                int lenB = inputStreamB.read(bufB);
                if (lenA != lenB)
                    throw new IOException("read not same");
                // Both streams ended on the same read, so every earlier chunk matched.
                if (lenA == -1)
                    break;
                if (!Arrays.equals(bufA, bufB)) {
                    return false;
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, a.getAbsolutePath() + ":" + b.getAbsolutePath());
            return false;
        } finally {
            try {
                if (inputStreamA != null) {
                    inputStreamA.close();
                }
                if (inputStreamB != null) {
                    inputStreamB.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }

        return true;
    }

    /**
     * When the storage version changes, the directory is resolved again, so later writes and
     * lookups go to the new location; a null path is also looked up again on every call.
     */
    private File getCacheDir() {
        if (AppSettings.getStorageVersion() != cachedVersion) {
            cachedVersion = AppSettings.getStorageVersion();
            cacheDir = FileUtil.getCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = FileUtil.getCacheDir();
        }
        return new File(cacheDir);
    }

    /**
     * Tries a rename first and falls back to a copy when the rename fails; the parent directory is
     * created beforehand so that either step has a target.
     */
    private boolean storeFile(File f, String key) {
        String destFileName = getFilePath(key);
        File destFile = new File(destFileName);
        if (!destFile.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.getParentFile().mkdirs();
        }

        if (f.renameTo(destFile)) {
            return true;
        }

        try {
            return FileUtils.copyFile(f, destFile);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }

        return false;
    }

    private boolean hasFile(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * The key's bytes in the platform default charset are hashed with CodecUtils.md5ToRadix, so a
     * key of any characters becomes a fixed-form file name inside the current cache directory.
     */
    private String getFilePath(String filename) {
        return getCacheDir() + File.separator + CodecUtils.md5ToRadix(filename.getBytes(), 16);
    }

    /**
     * A map hit whose file no longer exists, for example after trimCache or clear, is removed
     * under the key lock and yields null. A map miss probes the hashed path on disk and records it
     * if the file is there.
     */
    public File getFile(final String key) {
        String t = lruCache.get(key);
        File file = null;
        if (t != null) {
            file = new File(t);
            if (!file.exists()) {
                file = null;
                runLockedByKey(new Runnable() {
                    @Override
                    public void run() {
                        lruCache.remove(key);
                    }
                }, key);
            }
        } else {
            t = getFilePath(key);
            if (hasFile(t)) {
                lruCache.put(key, t);
                file = new File(t);
            }
        }
        return file;
    }

    /**
     * 缓存超过上限时，从大到小删除大于100KB的文件
     *
     * @param freeSize 缓存上限
     */
    public void trimCache(long freeSize) {
        // Nothing is deleted unless the total size of the directory exceeds freeSize.
        long available = ExifHelper.getDirSize(getCacheDir());
        if (available <= freeSize) {
            return;
        }
        // Only files larger than 102400 bytes are candidates, so a directory made up only of small
        // files is left as it is.
        File[] files = getCacheDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.length() > 1024 * 100;
            }
        });
        List<File> fileList = new ArrayList<File>(files.length);

        Collections.addAll(fileList, files);

        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return -(int) (file.length() - file2.length());
            }
        });

        long hasSize = 0;
        // The amount to delete is the excess or half the limit, whichever is larger: a limit of
        // 100 MB with 130 MB used gives max(50, 30) = 50 MB.
        long targetSize = Math.max(freeSize / 2, available - freeSize);
        List<File> fileToDelete = new LinkedList<File>();

        // Files are taken largest first until their running total passes the target; the file that
        // crosses it is deleted too.
        for (File file : fileList) {
            hasSize += file.length();
            fileToDelete.add(file);
            if (hasSize > targetSize) {
                break;
            }
        }

        for (File file : fileToDelete) {
            synchronized (DiskCache.class) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        Logger.info(TAG, "delete finished");
    }

    /**
     * Null or zero-length files are refused with a warning. The unlocked getFile only picks a
     * branch; each branch checks again under the key lock because another thread may have stored
     * the key in between.
     */
    public void put(final File file, final String key) {
        if (file != null && file.length() != 0) {
            File destFile = getFile(key);
            // Taken before locking, so an existing file with a later modification time is kept
            // rather than overwritten.
            final long now = System.currentTimeMillis();
            if (destFile == null) {
                runLockedByKey(new Runnable() {
                    @Override
                    public void run() {
                        File destFile = getFile(key);
                        if (destFile == null && storeFile(file, key)) {
                            lruCache.put(key, getFilePath(key));
                        }
                    }
                }, key);
            } else {
                runLockedByKey(new Runnable() {
                    @Override
                    public void run() {
                        // Under the lock the file is stored if still absent. An existing file is
                        // kept if it is newer than now, or if it holds the same bytes and its time
                        // can be set to now. Otherwise it is replaced by the new file.
                        File destFile = getFile(key);
                        if (destFile == null && storeFile(file, key)) {
                            lruCache.put(key, getFilePath(key));
                        } else if (destFile == null || destFile.lastModified() > now || (isSameContent(file, destFile) && destFile.setLastModified(now))) {
                            // 已有相同内容的文件，只更新修改时间
                        } else if (storeFile(file, key)) {
                            lruCache.put(key, getFilePath(key));
                        }
                    }
                }, key);
            }
        } else {
            Logger.warn("cant save a empty file");
        }
    }

    /**
     * Empties the path map and deletes the current cache directory; the lock objects in keyLocks
     * are kept.
     */
    public synchronized void clear(Set<String> blacklist) {
        lruCache.evictAll();
        ExifHelper.deleteDir(getCacheDir());
    }
}
