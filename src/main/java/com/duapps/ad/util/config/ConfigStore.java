package com.duapps.ad.util.config;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the extra settings ("pe") that the ad server sends with native ads, as the JSON came.
 */
public class ConfigStore {
    public static void save(Context context, JSONObject config) {
        context.getSharedPreferences("duapps_ad_pe", Context.MODE_PRIVATE).edit()
                .putString("pe", config.toString()).apply();
    }
}
