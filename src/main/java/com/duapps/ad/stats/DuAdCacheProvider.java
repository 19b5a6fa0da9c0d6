package com.duapps.ad.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the ad SDK's cached server replies in a small SQLite database, shared through a content
 * provider. Table 3 is the reply cache: one row per key with its JSON data and the time it was
 * stored (ts, in ms), so stale rows can be deleted with "ts<?".
 */
public class DuAdCacheProvider extends ContentProvider {
    /** The number of the reply cache table in getUri. */
    public static final int TABLE_CACHE = 3;

    private static final String CACHE_TABLE = "cache";

    private SQLiteOpenHelper helper;

    /**
     * content://PACKAGE.DuAdCacheProvider/TABLE, e.g. ".../3" for the reply cache.
     */
    public static Uri getUri(Context context, int table) {
        return Uri.parse("content://" + context.getPackageName() + ".DuAdCacheProvider/" + table);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "duapps_ad_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CACHE_TABLE + " (key TEXT PRIMARY KEY, data TEXT, ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String tableOf(Uri uri) {
        if (String.valueOf(TABLE_CACHE).equals(uri.getLastPathSegment())) {
            return CACHE_TABLE;
        }
        throw new IllegalArgumentException("Unknown table: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row with the same key replaces the old one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = helper.getWritableDatabase().insertWithOnConflict(tableOf(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return rowId < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
    }
}
