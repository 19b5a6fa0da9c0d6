/*
 * Keeps a SQLite table of recorded videos, with insert and delete-by-path operations. Every public
 * method is static and synchronized on the class, so calls never overlap, and each single-item
 * method wraps its argument in a list and delegates to the batch version. Each batch opens the
 * writable database and runs every row in one transaction through one compiled statement. It then
 * closes the statement, ends the transaction and closes the database. The helper is created lazily
 * from the application instance and creates or upgrades the schema.
 */
package com.duapps.screen.recorder.main.records;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {
    private static VideoDbHelper dbHelper;
    private static final String[] columns = new String[] {"_id", "path", "createTime", "duration", "watermark"};

    /**
     * Returns the new row id, or -1 if the insert hit a corrupt database.
     */
    public static synchronized long insert(LocalVideo video) {
        List<LocalVideo> videos = new ArrayList<>();
        videos.add(video);
        return insertAll(videos);
    }

    public static synchronized long deleteByPath(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);

        return deleteByPaths(paths);
    }

    /**
     * Returns the rows deleted for the last path only, so paths a (2 rows) and b (0 rows) return
     * 0. An empty list or a corruption error returns -1. A corruption error is logged and rolls
     * back every delete in the batch, because setTransactionSuccessful is never reached.
     */
    public static synchronized long deleteByPaths(ArrayList<String> paths) {
        long result = -1;
        SQLiteStatement statement = null;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "DELETE FROM video where path=?";
            statement = db.compileStatement(sql);
            for (String path : paths) {
                statement.clearBindings();
                statement.bindString(1, path);
                result = statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException throwable) {
            Logger.e("MediaPersistence", "save data error e=" + throwable.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
            // Always ends the transaction; if setTransactionSuccessful was not reached, this rolls
            // back.
            db.endTransaction();
            try {
                db.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static synchronized long insertAll(List<LocalVideo> videos) {
        long result = -1;
        SQLiteStatement statement = null;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // Column 1 (_id) is never bound, so it stays NULL and SQLite assigns the next
            // AUTOINCREMENT id.
            String sql = "INSERT INTO video VALUES(?,?,?,?,?)";
            statement = db.compileStatement(sql);
            for (LocalVideo video : videos) {
                statement.clearBindings();
                // Android's bindString rejects null, so a video without a path throws
                // IllegalArgumentException. That exception is not caught here and rolls back the
                // whole batch.
                statement.bindString(2, video.getLocalPath());
                // The date is bound as a number into createTime, a TEXT column, so SQLite stores
                // its text form.
                statement.bindLong(3, video.getDate());
                statement.bindLong(4, video.getDurationMs());
                statement.bindLong(5, video.isWatermarked() ? 1 : 0);
                result = statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException throwable) {
            Logger.e("MediaPersistence", "save data error e=" + throwable.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
            try {
                db.close();
            } catch (Exception ignored) {
            }
        }
        // Row id of the last inserted video, or -1 for an empty list or a corruption error.
        return result;
    }

    /**
     * Not synchronized itself, but every shown caller is a synchronized static method, so only one
     * helper is created.
     */
    private static VideoDbHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = new VideoDbHelper(GIFMakerApp.getInstance());
        }
        return dbHelper;
    }

    private static class VideoDbHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "video.db";
        private static final int DB_VERSION = 2;

        VideoDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE video ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "path TEXT,"
                    + "createTime TEXT,"
                    + "duration INTEGER,"
                    + "watermark INTEGER)";
            db.execSQL(sql);
        }

        /**
         * Switches on the target version: moving to version 2 adds the watermark column. A fresh
         * install gets that column from onCreate and never runs this.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (newVersion) {
                case 2:
                    String sql = "alter table video add watermark INTEGER";
                    db.execSQL(sql);
                    break;
            }
        }
    }
}
