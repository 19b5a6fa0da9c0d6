/*
 * Caches JSON strings in an in-memory map backed by DiskCache. put writes the text to a uniquely
 * named temp file, hands it to DiskCache under the key, then records the text and the current
 * time. get serves from memory, or on a miss reads the DiskCache file back and takes its
 * modification time as the timestamp. isFresh uses those timestamps to decide whether cached
 * content may still be used.
 */
package com.duapps.gifmaker.autoemoji.cache;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Json 内容缓存。使用内存和存储两级缓存。
 */
public class MemoryCache {
    private static final String TAG = "MemBaseCache";
    private static MemoryCache instance;
    /**
     * Key to JSON text; this class only adds or overwrites entries and never removes them.
     */
    private final ConcurrentHashMap<String, String> contentMap = new ConcurrentHashMap<String, String>();
    /**
     * Key to the content's time: the put time, or the file's modification time when the content
     * was loaded from disk.
     */
    private final ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<String, Long>();
    private final DiskCache diskCache = DiskCache.getInstance();

    /**
     * Storage version that cacheDirPath was read for; -1 forces a read on first use.
     */
    private static int cacheVersion = -1;
    private static String cacheDirPath = null;

    public static MemoryCache getInstance() {
        if (instance == null) {
            synchronized (MemoryCache.class) {
                if (instance == null) {
                    instance = new MemoryCache();
                }
            }
        }
        return instance;
    }

    private MemoryCache() {
    }

    /**
     * Joins the lines with no separator, so line breaks are dropped; returns null on any I/O
     * error.
     */
    private String readFile(File key) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(key));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            br.close();
            return builder.toString();
        } catch (IOException e) {
            Logger.error(TAG, e);
            Logger.warn("file read error");
        }
        return null;
    }

    private String getCacheDir() {
        if (AppSettings.getStorageVersion() != cacheVersion) {
            cacheVersion = AppSettings.getStorageVersion();
            cacheDirPath = FileUtil.getPermanentDir();
        }
        if (cacheDirPath == null) {
            cacheDirPath = FileUtil.getPermanentDir();
        }
        return cacheDirPath;
    }

    /**
     * The System.nanoTime() name keeps separate writes apart. Returns null if the directory cannot
     * be created or the write fails; in the latter case the partial file is deleted.
     */
    private File writeTempFile(String json) {
        File tempFilePath = new File(getCacheDir());
        File tempFile = new File(tempFilePath, System.nanoTime() + ".memcache.tmp");
        if (tempFilePath.exists() || tempFilePath.mkdirs()) {
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(tempFile));
                bw.write(json);
                bw.close();
                return tempFile;
            } catch (IOException e) {
                Logger.error(TAG, e);
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException ignored) {
                    }
                }
                tempFile.delete();
            }
        }
        return null;
    }

    public String get(String key) {
        String jsonContent = contentMap.get(key);

        if (jsonContent == null) {
            File file = diskCache.getFile(key);
            // A missing or zero-length file counts as a miss.
            if (file == null || file.length() <= 0) {
                return null;
            }
            jsonContent = readFile(file);
            if (jsonContent == null) {
                Logger.warn("cant read content from file");
                return null;
            }

            contentMap.put(key, jsonContent);
            timestamps.put(key,file.lastModified());
        }

        return jsonContent;
    }

    /**
     * Memory is updated even when the temp file could not be written, so the value is then served
     * from memory only and not from disk.
     */
    public void put(String jsonContent, String key) {
        File file = writeTempFile(jsonContent);
        if (file != null)
            diskCache.put(file, key);

        contentMap.put(key, jsonContent);
        timestamps.put(key, System.currentTimeMillis());
    }

    /**
     * 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private static final long PASTA_UPDATE_TIME = 12 * 3600 * 1000;//12h

    /**
     * get runs first, so content held only on disk is loaded and given a timestamp. Content less
     * than 12 h old is fresh, with Math.abs treating a timestamp in the future the same way. Older
     * content counts as fresh unless NetworkUtils reports network type 1.
     */
    public boolean isFresh(String id) {
        if(get(id)==null){
            return false;
        }

        Long pastaTimeStamp = timestamps.get(id);
        if (pastaTimeStamp == null) {
            return false;
        }

        long expireTime = System.currentTimeMillis() - pastaTimeStamp;

        if (Math.abs(expireTime) > PASTA_UPDATE_TIME) {
            int networkType = NetworkUtils.getNetworkType(GIFMakerApp.getInstance());
            if (networkType != 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
