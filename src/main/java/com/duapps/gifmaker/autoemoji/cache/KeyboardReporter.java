/*
 * Static helpers that turn keyboard UI events into analytics reports under the "keyboard_details"
 * category. Simple events are passed only to UsageReporter through reportRaw or reportEvent.
 * Richer events build a JSONObject payload and an underscore-joined label and send them to each
 * sink in turn. No state is kept between calls.
 */
package com.duapps.gifmaker.autoemoji.cache;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.autoemoji.model.EmojiKey;
import com.duapps.gifmaker.autoemoji.model.EmojiSet;
import com.duapps.gifmaker.util.AnalyticsTracker;
import com.duapps.gifmaker.util.PastaReporter;
import com.duapps.gifmaker.util.UsageReporter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 键盘打点工具。
 */
public class KeyboardReporter {
    /**
     * Most events go to Logger, AnalyticsTracker and PastaReporter under category
     * "keyboard_details". Here the Logger value joins id and key with no separator, while the
     * tag event uses key_id.
     */
    public static void reportKeyboardShow(String pkg, EmojiKey key) {
        Logger.logEvent("keyboard_details", "keyboard_show", pkg, key.getId() + key.getKey());
        AnalyticsTracker.sendEvent("keyboard_details", "keyboard_show_app", pkg, null);
        AnalyticsTracker.sendEvent("keyboard_details", "keyboard_show_tag", key.getKey() + "_" + key.getId(), null);
        JSONObject jsonObject = new JSONObject();
        // If building the JSON throws, the PastaReporter call is skipped, while the Logger and
        // AnalyticsTracker events above have already gone out.
        try {
            jsonObject.put("id", key.getId());
            jsonObject.put("name", key.getKey());
            jsonObject.put("apppkg", pkg);
            PastaReporter.report("keyboard_show", jsonObject);
        } catch (JSONException e) {
            Logger.error("REPORT_DEBUG_TAG", e);
            Logger.warn("json content error");
        }
    }


    /**
     * select true sends keyboard_app_select and false sends keyboard_app_unselect, with name as
     * the label.
     */
    public static void reportAppSelect(String name, boolean select) {
        KeyboardReporter.reportRaw(select ? "keyboard_app_select" : "keyboard_app_unselect", name, null);
    }

    public static void reportKeyboardClose() {
        KeyboardReporter.reportEvent("keyboard_close");
    }

    public static void reportKeyboardOk() {
        KeyboardReporter.reportEvent("keyboard_guide_ok");
    }

    /**
     * The duration goes to Logger and PastaReporter as text, but to AnalyticsTracker as a numeric
     * value.
     */
    public static void reportGifTime(long timeInMills) {
        Logger.logEvent("keyboard_details", "keyboard_gif_time", null, String.valueOf(timeInMills));
        AnalyticsTracker.sendEventValue("keyboard_details", "keyboard_gif_time", null, timeInMills);
        PastaReporter.reportEvent("keyboard_details", "keyboard_gif_time", null, String.valueOf(timeInMills));
    }

    /**
     * Sends one app_selected_name event per stored entry, and nothing when there are none.
     */
    public static void reportSelectedApps() {
        for (String name : AppSettings.getKeyboardEnabledPackages()) {
            KeyboardReporter.reportRaw("app_selected_name", name, null);
        }
    }

    public static void reportAppClick(String key) {
        KeyboardReporter.reportRaw("keyboard_app_click", key, null);
    }

    public static void reportSelectShow(String key) {
        KeyboardReporter.reportRaw("keyboard_select_show", key, null);
    }

    public static void reportGifSlide() {
        KeyboardReporter.reportEvent("keyboard_gif_slide");
    }

    /**
     * "itemId" carries item.getId(). Key "cat" with id 3 gives label "cat_3". The Pasta
     * report is sent even when building the JSON failed part-way.
     */
    private static void reportSlideNotSelected(EmojiKey key, EmojiSet item) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag", key.getKey());
            jsonObject.put("itemId", item.getId());
        } catch (JSONException e) {
            Logger.error("REPORT_DEBUG_TAG", e);
            Logger.warn("cant put to json");
        }
        String label = key.getKey() + "_" + item.getId();
        Logger.logEvent("keyboard_details", "gif_slide_not_selected", null, jsonObject.toString());
        AnalyticsTracker.sendEvent("keyboard_details", "gif_slide_not_selected", label, null);
        PastaReporter.report("gif_slide_not_selected", jsonObject);
    }

    /**
     * true gives the event usage_access_true and false gives usage_access_false.
     */
    public static void reportUsageAccess(boolean ok) {
        KeyboardReporter.reportEvent("usage_access_" + String.valueOf(ok));
    }

    /**
     * Forwards tag, label and value to UsageReporter under keyboard_details, unchanged.
     */
    private static void reportRaw(String tag, String label, String value) {
        UsageReporter.reportEvent("keyboard_details", tag, label, value);
    }

    private static void reportEvent(String tag) {
        UsageReporter.reportEvent("keyboard_details", tag, null, null);
    }

    /**
     * Shares reportItemAction with reportItemClick; only the action word differs, which gives the
     * tag keyboard_gif_show.
     */
    public static void reportItemShow(EmojiSet item, String name, int poi) {
        reportItemAction(item, name, poi, "show");
    }

    public static void reportItemClick(EmojiSet item, String name, int poi) {
        reportItemAction(item, name, poi, "click");
    }

    /**
     * A null list is ignored; otherwise each item sends its own gif_slide_not_selected report, so
     * n items give n events on every sink.
     */
    public static void reportTagItems(EmojiKey key, List<EmojiSet> items) {
        if (items == null)
            return;
        for (EmojiSet item : items) {
            reportSlideNotSelected(key, item);
        }
    }

    /**
     * Only the tag "success" counts as success, compared so that a null tag is simply a failure.
     * On success the time goes out as keyboard_send_time; any other tag sends a failure labelled
     * reason_name, with the time sent as keyboard_send_cancel.
     */
    public static void reportSend(String tag, String reason, String name, long time) {
        Logger.logEvent("keyboard_details", "send", tag, String.valueOf(time));
        if ("success".equals(tag)) {
            AnalyticsTracker.sendEvent("keyboard_details", "gif_send_success", null, null);
            AnalyticsTracker.sendEventValue("keyboard_details", "keyboard_send_time", null, time);
        } else {
            AnalyticsTracker.sendEvent("keyboard_details", "gif_send_fail", reason + "_" + name, null);
            AnalyticsTracker.sendEventValue("keyboard_details", "keyboard_send_cancel", null, time);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", tag);
            jsonObject.put("time_usage", time);
            jsonObject.put("reason", reason);
            jsonObject.put("apppkg", name);
            // Inside the try, so a JSON error skips this report.
            PastaReporter.report("keyboard_send", jsonObject);
        } catch (JSONException e) {
            Logger.error("REPORT_DEBUG_TAG", e);
            Logger.warn("cant put to json");
        }
    }

    /**
     * Label errInfo_pkg, so errInfo "net" with pkg "p" gives "net_p". The JSON is sent after the
     * try, so a partly built object is still reported.
     */
    public static void reportSendFail(String pkg, String errInfo) {
        Logger.logEvent("keyboard_details", "gif_send_fail", errInfo + "_" + pkg, null);
        AnalyticsTracker.sendEvent("keyboard_details", "gif_send_fail", errInfo + "_" + pkg, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reason", errInfo);
            jsonObject.put("pkg", pkg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PastaReporter.report("gif_send_fail", jsonObject);
    }

    /**
     * Label name_phase, so name "p" with phase "decode" gives "p_decode". The JSON adds the item
     * id and the reason and is sent even if building it failed part way.
     */
    public static void reportLoadFail(EmojiSet item, String name, String phase, String reason) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apppkg", name);
            jsonObject.put("stage", phase);
            jsonObject.put("itemId", item.getId());
            jsonObject.put("reason", reason);
        } catch (JSONException e) {
            Logger.error("REPORT_DEBUG_TAG", e);
            Logger.warn("cant put to json");
        }
        String label = name + "_" + phase;
        Logger.logEvent("keyboard_details", "keyboard_load_fail", null, jsonObject.toString());
        AnalyticsTracker.sendEvent("keyboard_details", "keyboard_load_fail", label, null);
        PastaReporter.report("keyboard_load_fail", jsonObject);
    }

    /**
     * Label name_id_position, so name "p", id 7 and position 2 give "p_7_2". Show and click both
     * go to PastaReporter as keyboard_gif_ctr_event and differ only in the JSON action field.
     */
    private static void reportItemAction(EmojiSet item, String name, int poi, String action) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apppkg", name);
            jsonObject.put("pos", poi);
            jsonObject.put("itemId", item.getId());
            jsonObject.put("action", action);
        } catch (JSONException e) {
            Logger.error("REPORT_DEBUG_TAG", e);
            Logger.warn("cant put to json");
        }

        String label = name + "_" + item.getId() + "_" + poi;
        String tag = "keyboard_gif_" + action;

        Logger.logEvent("keyboard_details", tag, null, jsonObject.toString());
        AnalyticsTracker.sendEvent("keyboard_details", tag, label, null);
        PastaReporter.report("keyboard_gif_ctr_event", jsonObject);
    }
}
