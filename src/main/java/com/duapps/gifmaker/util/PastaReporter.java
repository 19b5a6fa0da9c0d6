/*
 * Sends analytics events through a shared stats service that is set up lazily. init registers
 * endpoint URLs and the environment once, then obtains and initialises the service singleton from
 * the application context. report, start and stop each call init first, so callers never need to.
 * The helper methods build a JSON payload from their arguments and hand it to report with the
 * event type.
 */
package com.duapps.gifmaker.util;

import com.daldato.dxservice.core.StatsService;
import com.daldato.dxservice.core.StatsConfig;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PastaReporter {
    private static StatsService dxService;

    private static Map<String, String> endpoints = new HashMap();

    public static synchronized void init() {
        // Being synchronized, with this null check, makes setup run once even when the first
        // callers are concurrent; later calls return without changing anything.
        if (dxService == null) {
            endpoints.put("feedback", "http://stats.example//feedback");
            endpoints.put("appInfo", "http://stats.example//api/tokens");
            endpoints.put("data", "http://stats.example//api/data");
            endpoints.put("token", "http://stats.example//api/tokens");

            StatsConfig.setServerUrls(endpoints);
            StatsConfig.setEnvironment("prod");
            dxService = StatsService.getInstance(GIFMakerApp.getInstance().getApplicationContext());
            dxService.init();
        }
    }

    public static void reportCount(String eventType, String type) {
        JSONObject jsObject = new JSONObject();
        try {
            // The payload is a single key named by type with value 1. If put throws, the error is
            // only logged and an empty object is still reported.
            jsObject.put(type, 1);
        } catch (JSONException e) {
            Logger.e("PastaReporter", e);
        }

        report(eventType, jsObject);
    }

    public static void reportEvent(String eventType, String action, String label, String val) {
        JSONObject jsObject = new JSONObject();
        try {
            // A JSON error part way through is logged, and the event is still sent with whatever
            // keys were already added.
            jsObject.put("action", action);
            jsObject.put("label", label);
            jsObject.put("val", val);
        } catch (JSONException e) {
            Logger.e("PastaReporter", e);
        }

        report(eventType, jsObject);
    }

    public static void reportDetailedEvent(String eventType, String action, String label,
                                           String val, String from, String place) {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("action", action);
            jsObject.put("label", label);
            jsObject.put("val", val);

            jsObject.put("from", from);
            jsObject.put("place", place);
        } catch (JSONException e) {
            Logger.e("PastaReporter", e);
        }

        report(eventType, jsObject);
    }

    public static void report(String eventType, JSONObject jsObject) {
        init();
        // Every event goes out with 0 as the second argument, whichever helper built it.
        dxService.reportEvent(eventType, 0, jsObject);
    }

    public static void start() {
        init();
        dxService.start();
    }

    public static void stop() {
        init();
        dxService.stop();
    }



}
