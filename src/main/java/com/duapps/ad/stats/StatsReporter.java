// The ad stats service is an ad service outside the app, not rebuilt: these reports go to the log
// through PackageInstallHandler.reportBundle, which is where a stats client would take them.
package com.duapps.ad.stats;

import android.content.Context;
import android.os.Bundle;

import com.duapps.ad.base.PackageInstallHandler;

/**
 * Reports how the ad loads went: per kind of load, the sid, the result code (an HTTP status, or
 * -101 for an unreadable reply and -102 for a bad URL) and how long it took.
 */
public class StatsReporter {
    private static void report(String name, int sid, int code, long ms) {
        Bundle bundle = new Bundle();
        bundle.putInt("sid", sid);
        bundle.putInt("code", code);
        bundle.putLong("ms", ms);
        PackageInstallHandler.reportBundle(name, bundle);
    }

    public static void reportOnlineWall(Context context, int sid, int code, long ms) {
        report("online_wall", sid, code, ms);
    }

    public static void reportHighWall(Context context, int sid, int code, long ms) {
        report("high_wall", sid, code, ms);
    }

    public static void reportNormalWall(Context context, int sid, int code, long ms) {
        report("normal_wall", sid, code, ms);
    }

    public static void reportInmobi(Context context, int sid, int code, long ms) {
        report("inmobi", sid, code, ms);
    }

    public static void reportTriggerPP(Context context, int sid, int code, long ms) {
        report("trigger_pp", sid, code, ms);
    }

    /**
     * A native load, counted apart for "high" and "normal" loads.
     */
    public static void reportWall(Context context, String dlType, int sid, int code, long ms) {
        report("wall_" + dlType, sid, code, ms);
    }

    /**
     * A failed request with its details; kind is the loader ("ol" online wall, "dl" native,
     * "im" site native ad).
     */
    public static void reportRequestError(String kind, int code, Context context, int sid, long ms, String type,
                                          String deviceId, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("kind", kind);
        bundle.putInt("code", code);
        bundle.putInt("sid", sid);
        bundle.putLong("ms", ms);
        bundle.putString("type", type);
        bundle.putString("msg", msg);
        PackageInstallHandler.reportBundle("request_error", bundle);
    }

    public static void reportInterstitialLoad(Context context, int sid, int code, long ms) {
        report("interstitial_load", sid, code, ms);
    }

    /**
     * Whether a cached interstitial was there when one was asked for ("OK" or "FAIL").
     */
    public static void reportInterstitialFetch(Context context, String result, int sid) {
        Bundle bundle = new Bundle();
        bundle.putInt("sid", sid);
        bundle.putString("result", result);
        PackageInstallHandler.reportBundle("interstitial_fetch", bundle);
    }

    public static void reportLoadSuccess(Context context, int requestId, long ms) {
        report("offerwall_load", requestId, 200, ms);
    }

    public static void reportLoadError(Context context, int requestId, long ms, int code) {
        report("offerwall_load", requestId, code, ms);
    }

    public static void reportGamesLoaded(Context context, int requestId, long ms) {
        report("games_load", requestId, 200, ms);
    }

    public static void reportGamesLoadFailed(Context context, int requestId, long ms, int code) {
        report("games_load", requestId, code, ms);
    }

    public static void reportAppsLoaded(Context context, int requestId, long ms) {
        report("apps_load", requestId, 200, ms);
    }

    public static void reportAppsLoadFailed(Context context, int requestId, long ms, int code) {
        report("apps_load", requestId, code, ms);
    }
}
