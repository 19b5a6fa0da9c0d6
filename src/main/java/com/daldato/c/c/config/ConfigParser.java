package com.daldato.c.c.config;

import com.briromex.base.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the notify config text: a JSON object whose keys name NotifyConfig's fields (intervals
 * in ms, "fastMode" a boolean). A key that is absent keeps the built-in value.
 */
class ConfigParser {

    /**
     * The config, or null when the text is not a JSON object.
     */
    static NotifyConfig parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            NotifyConfig config = new NotifyConfig();
            config.fastMode = json.optBoolean("fastMode", config.fastMode);
            config.mobileInterval = json.optLong("mobileInterval", config.mobileInterval);
            config.wifiInterval = json.optLong("wifiInterval", config.wifiInterval);
            config.shortInterval = json.optLong("shortInterval", config.shortInterval);
            config.defaultInterval = json.optLong("defaultInterval", config.defaultInterval);
            config.updateInterval = json.optLong("updateInterval", config.updateInterval);
            config.retryInterval = json.optLong("retryInterval", config.retryInterval);
            return config;
        } catch (JSONException e) {
            Logger.logException("ConfigParser", e);
            return null;
        }
    }
}
