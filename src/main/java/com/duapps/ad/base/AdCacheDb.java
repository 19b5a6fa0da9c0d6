package com.duapps.ad.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdListResponse;
import com.duapps.ad.stats.DuAdCacheProvider;

import org.json.JSONArray;

/**
 * Caches the ad server's replies in DuAdCacheProvider's reply table, one row per key. A failing
 * provider only costs the cache: reads then give an empty entry and writes are logged.
 */
public class AdCacheDb {
    private static AdCacheDb instance;
    private final Context context;
    private final Uri uri;

    /**
     * One cached reply: its key, its JSON text, and when it was stored.
     */
    public static class CacheEntry {
        public String key;
        public String data;
        public long time;
    }

    private AdCacheDb(Context context) {
        this.context = context;
        this.uri = DuAdCacheProvider.getUri(context, DuAdCacheProvider.TABLE_CACHE);
    }

    public static synchronized AdCacheDb getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheDb(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stored entry for the key, or an empty one holding only the key.
     */
    public CacheEntry getEntry(String key) {
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"data", "ts"}, "key=?",
                    new String[]{key}, null);
            if (cursor != null && cursor.moveToFirst()) {
                entry.data = cursor.getString(0);
                entry.time = cursor.getLong(1);
            }
        } catch (Exception e) {
            ToolboxLog.logDebugWithError("AdCacheDb", "getEntry failed: " + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

    public void saveEntry(CacheEntry entry) {
        ContentValues values = new ContentValues();
        values.put("key", entry.key);
        values.put("data", entry.data);
        values.put("ts", entry.time);
        try {
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            ToolboxLog.logDebugWithError("AdCacheDb", "saveEntry failed: " + entry.key, e);
        }
    }

    /**
     * Keeps the ads of one page under "list_" + sType + "_" + sid, the latest page replacing the
     * one before.
     */
    public void saveAdList(AdListResponse response) {
        JSONArray list = new JSONArray();
        for (AdData ad : response.ads) {
            list.put(ad.json);
        }
        CacheEntry entry = new CacheEntry();
        entry.key = "list_" + response.sType + "_" + response.sid;
        entry.data = list.toString();
        entry.time = System.currentTimeMillis();
        saveEntry(entry);
    }
}
