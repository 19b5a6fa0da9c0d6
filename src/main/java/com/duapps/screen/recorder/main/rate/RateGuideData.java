/*
 * Parses the remote on/off switch for the rating prompt from JSON, reading the boolean under the
 * key "enable". An empty string, malformed JSON or a missing key leaves enabled at its default of
 * true, so the prompt stays allowed unless the config turns it off.
 */
package com.duapps.screen.recorder.main.rate;

import android.text.TextUtils;

import com.briromex.base.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rate 弹窗开关数据
 */
public class RateGuideData {
    boolean enabled = true;

    public RateGuideData(String json) {
        if (TextUtils.isEmpty(json)) {
            Logger.log("RateGuideData", "没评分引导开关数据");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            enabled = jsonObject.getBoolean("enable");
        } catch (JSONException e) {
            Logger.log("RateGuideData", "json 格式问题");
            Logger.logException("RateGuideData", e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
