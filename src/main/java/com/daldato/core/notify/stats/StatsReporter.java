package com.daldato.core.notify.stats;

import com.briromex.base.log.Logger;
import com.daldato.core.notify.AppContext;
import com.daldato.dxservice.core.StatsService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what happened to a notify item ("notify" events) through the stats service.
 */
public class StatsReporter {
    private static final String TAG = "NotifyStats";

    /**
     * The item's image was shown, in the given place (e.g. "dialog").
     */
    public static void reportShown(String notifyId, String where) {
        report(notifyId, "shown", where);
    }

    /**
     * The item was opened as a dialog.
     */
    public static void reportDialog(String notifyId) {
        report(notifyId, "dialog", null);
    }

    private static void report(String notifyId, String action, String where) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", notifyId);
            data.put("action", action);
            if (where != null) {
                data.put("where", where);
            }
            StatsService.getInstance(AppContext.get()).reportEvent("notify", 0, data);
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
    }
}
