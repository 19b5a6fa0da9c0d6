/*
 * Sends user feedback through FeedbackReporter and keeps each failed message in a one-table SQLite
 * store so it can be resent later. submitFeedback queues a failed message through the
 * FeedbackDatabase singleton. resendCachedFeedbackAsync runs on BackgroundExecutor, reads every
 * queued row, reports each one again and deletes only the rows whose report succeeds. The
 * singleton is built lazily on the application context and shared by both paths.
 */
package com.duapps.screen.recorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldato.dxservice.core.FeedbackReporter;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Locale;

public class FeedbackUtils {
    private static final String TAG = "FeedBackUtils";

    /**
     * Returns at once; the reporting and database work run on a background thread instead of the
     * caller's.
     */
    public static void resendCachedFeedbackAsync(final Context context) {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                resendCachedFeedback(context);
            }
        });
    }

    /**
     * Logs the feedback and tries to report it right away. On failure it queues the message for a
     * later resendCachedFeedbackAsync, and it returns true whether the message was sent or queued.
     */
    public static boolean submitFeedback(Context context, String packageName, String version, String message) {

        Logger.log(TAG, String.format(Locale.US, "app:%s|version:%s|message:%s", packageName, version, message));

        boolean success = FeedbackReporter.report(context, packageName, version, message, null);
        if (!success) {
            FeedbackDatabase.getInstance(context).insertRecord(packageName, version, message);
        }
        return true;
    }

    private static void resendCachedFeedback(Context context) {

        FeedbackDatabase database = FeedbackDatabase.getInstance(context);
        ArrayList<FeedbackRecord> records = database.getAllRecords();

        // getAllRecords returns null when the database could not be opened or a SQLite error
        // occurred, and an empty list when nothing is queued; both cases end here.
        if (records == null || records.size() == 0) {
            return;
        }

        Logger.log(TAG, "FeedBack record size:" + records.size());

        // Rows whose report fails stay queued for the next resend. An exception from a report or a
        // delete silently ends the loop, leaving the remaining rows in the table.
        try {
            for (FeedbackRecord record : records) {
                boolean success = FeedbackReporter.report(context, record.appName, record.appVersion, record.message, null);
                if (success) {
                    database.deleteRecord(record.id);
                }
            }
        } catch (Exception e) {
        }
    }

    static class FeedbackDatabase {
        /**
         * Double-checked singleton. The field is volatile, and helper is assigned before the
         * instance is published, so any thread that sees a non-null mInstance also sees its
         * helper.
         */
        private static volatile FeedbackDatabase mInstance = null;

        private FeedbackDbHelper helper;

        private FeedbackDatabase() {
        }

        public static FeedbackDatabase getInstance(Context context) {

            // Only the application context is kept, so the singleton does not hold on to an
            // activity passed in by a caller.
            context = context.getApplicationContext();

            if (mInstance == null) {
                synchronized (FeedbackDatabase.class) {
                    if (mInstance == null) {
                        FeedbackDatabase instance = new FeedbackDatabase();
                        // Database file "details" at schema version 1; the table inside is named
                        // Easy.
                        instance.helper = new FeedbackDbHelper(context, "details", null, 1);
                        mInstance = instance;
                    }
                }
            }

            return mInstance;
        }


        /**
         * Columns are read by position in table order (_id, app_name, app_version, message),
         * matching the CREATE statement in onCreate.
         */
        public ArrayList<FeedbackRecord> getAllRecords() {
            SQLiteDatabase db;
            Cursor cursor = null;
            ArrayList<FeedbackRecord> records = null;
            try {
                db = helper.getReadableDatabase();
                if (db != null) {
                    records = new ArrayList<FeedbackRecord>();
                    cursor = db.query("Easy", null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        FeedbackRecord record = new FeedbackRecord();
                        record.id = cursor.getInt(0);
                        record.appName = cursor.getString(1);
                        record.appVersion = cursor.getString(2);
                        record.message = cursor.getString(3);
                        records.add(record);
                    }
                }
            } catch (SQLiteException e) {
                Logger.log(TAG, "SQLiteDiskIOException:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return records;
        }

        public void deleteRecord(int id) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                if (db != null) {

                    // Deletes by primary key with a bound argument; an id with no row deletes
                    // nothing.
                    db.delete("Easy", "_id = ?", new String[] { String.valueOf(id) });
                }
            } catch (SQLiteException e) {
                Logger.log(TAG, "SQLiteDiskIOException:", e);
            }
        }

        public void insertRecord(String appName, String appVersion, String message) {

            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                if (db != null) {
                    // _id is left out so AUTOINCREMENT assigns it, and the three values are bound
                    // as arguments rather than concatenated into the SQL.
                    String sql = "INSERT INTO Easy (app_name,app_version,message) values (?,?,?)";
                    db.execSQL(sql, new Object[] { appName, appVersion, message });
                }
            } catch (SQLiteException e) {
                Logger.log(TAG, "SQLiteDiskIOException:", e);
            }
        }

        static class FeedbackDbHelper extends SQLiteOpenHelper {
            private FeedbackDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the database file is first created, so the drop has no
                // table to remove and the create defines the single table.
                String deleteString = "DROP TABLE IF EXISTS Easy;";
                db.execSQL(deleteString);
                String createTalbeString = "CREATE TABLE IF NOT EXISTS Easy (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_name TEXT, app_version TEXT, message TEXT )";
                db.execSQL(createTalbeString);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }
    }

    static class FeedbackRecord {
        int id;
        String appName;
        String appVersion;
        String message;
    }
}
