/*
 * Resolves a cache directory for downloaded GIFs and builds a file path for each picture inside
 * it. getGifFile calls getCacheDirectory, creates the directory if it is absent, then names the
 * file from the picture id.
 */
package com.duapps.giffeed.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheFileUtil {

    /**
     * @param context 上下文
     * @return 缓存文件目录
     */
    public static File getCacheDirectory(Context context) {
        String cachePath;
        // App-specific external cache is preferred when external storage is mounted or built in.
        // getExternalCacheDir can still return null there, so the code falls back to the storage
        // root.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getPath();
            } else {
                cachePath = Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + "dugifs");
    }

    /**
     * @param context 上下文
     */
    public static File getGifFile(Context context, int picId) {
        File cacheDir = getCacheDirectory(context);
        if (!cacheDir.exists()) {
            // The mkdirs result is ignored, so the returned file's parent may still not exist.
            cacheDir.mkdirs();
        }
        // For picId 42 this yields gif_feed_42.gif.
        String fileName = String.format("gif_feed_%d.gif", picId);
        return new File(cacheDir.getAbsolutePath(), fileName);
    }
}
