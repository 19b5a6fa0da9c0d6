/*
 * Stores the feed's own settings, the auto-play state and per-tag last use times, in one private
 * SharedPreferences file. Public getters and setters build the key and pass a default to the
 * private readInt/readLong and saveInt/saveLong helpers. Each helper opens the file through the
 * context held by FeedGlobals, and every write is finished by applyEditor.
 */
package com.duapps.giffeed.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.duapps.giffeed.FeedGlobals;

/**GifFeed内部偏好设置项*/
public class FeedPreferences {

    private static final String SP_GIF_FEED = "gif_feed_sp";

    public static void setAutoPlayState(int autoPlayState) {
        saveInt("auto_play_state", autoPlayState);
    }

    public static int getAutoPlayState() {
        // -1 is returned when no auto-play state has been saved yet, so callers can tell an unset
        // state from any stored value other than -1.
        return readInt("auto_play_state", -1);
    }

    public static void setLastUseTime(String tag, long time) {
        // The tag is appended to the key, so each tag keeps its own time; for example, tag "hot"
        // stores under "lastUseTimehot", and 0 is read back when nothing was saved.
        saveLong("lastUseTime" + tag, time);
    }

    public static long getLastUseTime(String tag) {
        return readLong("lastUseTime" + tag, 0);
    }


    private static int readInt(String name, int defValue) {
        Context context = FeedGlobals.getContext();
        SharedPreferences sp = context.getSharedPreferences(SP_GIF_FEED, Context.MODE_PRIVATE);
        return sp.getInt(name, defValue);
    }

    private static void saveInt(String name, int value) {
        Context context = FeedGlobals.getContext();
        SharedPreferences sp = context.getSharedPreferences(SP_GIF_FEED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        applyEditor(editor);
    }


    private static long readLong(String name, long defValue) {
        Context context = FeedGlobals.getContext();
        SharedPreferences sp = context.getSharedPreferences(SP_GIF_FEED, Context.MODE_PRIVATE);
        return sp.getLong(name, defValue);
    }

    private static void saveLong(String name, long value) {
        Context context = FeedGlobals.getContext();
        SharedPreferences sp = context.getSharedPreferences(SP_GIF_FEED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        applyEditor(editor);
    }


    /**
     * apply writes asynchronously but exists only from API 9, so devices at API 8 or below fall
     * back to the blocking commit.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

}
