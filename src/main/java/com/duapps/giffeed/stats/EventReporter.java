/*
 * Forwards feed events to EventService: reportEvent packs action, label and value into JSON under
 * the keys action, label and val, and sendEvent reports that JSON under the given type.
 */
package com.duapps.giffeed.stats;

import android.content.Context;

import com.daldato.dxservice.core.EventService;
import com.duapps.giffeed.log.DuLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供SDK上报事件
 *
 */
public class EventReporter {


    public static void reportEvent(Context context,String type, String action,String label,
                                    String value) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("action", action);
            extra.put("label", label);
            extra.put("val", value);
        } catch (JSONException e) {
            DuLog.logException("PastaReporter", e);
        }
        sendEvent(context,type, extra);
    }

    /**
     * Exceptions from EventService are logged and swallowed, so a failed report does not reach the
     * caller.
     */
    public static void sendEvent(Context context,String event_id, JSONObject extra) {
        try {
            EventService.getInstance(context).report(event_id, 0, extra);
        } catch (Exception e) {
            DuLog.logException("PastaReporter", e);
        }
    }
}
