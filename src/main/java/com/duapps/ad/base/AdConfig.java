package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The ad SDK's settings, kept in one preferences file: the placement ids (sids) of the game lists,
 * which the ad server sends in the "configs" of its replies, the server's timestamp per sid, and
 * when each rate-limited URL was last asked.
 */
public class AdConfig {
    private static final String PREFS_NAME = "duapps_ad_config";
    /** A rate-limited URL is asked at most once a minute. */
    private static final long MIN_REQUEST_INTERVAL_MS = 60000L;

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean canRequest(String url, Context context) {
        long last = getPrefs(context).getLong("last_request_" + url, 0L);
        long now = System.currentTimeMillis();
        return now - last >= MIN_REQUEST_INTERVAL_MS || now < last;
    }

    public static void markRequested(String url, Context context) {
        getPrefs(context).edit().putLong("last_request_" + url, System.currentTimeMillis()).apply();
    }

    public static long getTimestamp(Context context, int sid) {
        return getPrefs(context).getLong("timestamp_" + sid, 0L);
    }

    public static void saveTimestamp(Context context, int sid, long timestamp) {
        getPrefs(context).edit().putLong("timestamp_" + sid, timestamp).apply();
    }

    /**
     * Keeps the sids that the server's configs name; a reply without configs changes nothing.
     */
    public static void saveConfigs(Context context, JSONObject configs) {
        if (configs == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (configs.has("moreGamesSid")) {
            editor.putInt("more_games_sid", configs.optInt("moreGamesSid"));
        }
        if (configs.has("gameOffersSid")) {
            editor.putInt("game_offers_sid", configs.optInt("gameOffersSid"));
        }
        editor.apply();
    }

    /**
     * The sid the server gave for native ads.
     */
    public static void saveSid(Context context, int sid) {
        getPrefs(context).edit().putInt("native_sid", sid).apply();
    }

    /**
     * 0 until the server has sent one, which means "no game offers".
     */
    public static int getGameOffersSid(Context context) {
        return getPrefs(context).getInt("game_offers_sid", 0);
    }

    /**
     * 0 until the server has sent one, which means "no more-games list".
     */
    public static int getMoreGamesSid(Context context) {
        return getPrefs(context).getInt("more_games_sid", 0);
    }
}
