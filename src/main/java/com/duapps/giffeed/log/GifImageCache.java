package com.duapps.giffeed.log;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

/**
 * Memory cache of downloaded GIF files, keyed by URL. It keeps the bytes, not decoded drawables,
 * because the views recycle their drawables when they leave the screen; a cached GIF is decoded
 * again from its bytes.
 */
public class GifImageCache {

    private LruCache<String, byte[]> cache;

    /**
     * The cache takes an eighth of the app's memory class: 32 MB of memory class gives 4 MB.
     */
    public GifImageCache(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxSize = activityManager.getMemoryClass() * 1024 * 1024 / 8;
        cache = new LruCache<String, byte[]>(maxSize) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    /**
     * Returns null when the URL is not cached.
     */
    public byte[] getBytes(String url) {
        return cache.get(url);
    }

    public void putBytes(String url, byte[] bytes) {
        cache.put(url, bytes);
    }
}
