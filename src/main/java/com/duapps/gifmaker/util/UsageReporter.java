/*
 * Turns app actions into analytics events and sends each one to up to three sinks:
 * Logger.logEvent, AnalyticsTracker and PastaReporter. Most public methods delegate through
 * reportPlainEvent, which passes a null label to reportHomepageCall, which forwards to reportEvent
 * with a null value, where the three sends happen. Methods that need richer data build their own
 * underscore-joined labels and often a JSONObject of extras for PastaReporter.report. No state is
 * held in fields; the only persisted state is the first-open key in a private SharedPreferences
 * file and the saved install referrer in AppSettings.
 */
package com.duapps.gifmaker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.alvarex.iplclient.basic.IPLLib;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDecoder;

public class UsageReporter {
    /**
     * Log tag used when building the share-limit extras fails.
     */
    private static final String REPORT_DEBUG_TAG = "REPORT_DEBUG_TAG";
    /**
     * Name of the private SharedPreferences file that isFirstOpen reads and writes.
     */
    private static final String REPORT_USAGE_PREFS_NAME = "report_usage";
    /**
     * Key whose mere presence marks the app as already opened; the boolean stored under it is
     * never read.
     */
    private static final String FIRST_OPEN = "first_open";

    // util param
    public static String OPEN = "open";
    public static String CLOSE = "close";
    public static String ONE = "one";
    public static String FULL = "full";
    public static String VERTICAL = "vertical";
    public static String HORIZONTAL = "horizontal";
    public static String REAR_CAM = "rearcam";
    public static String FRONT_CAM = "frontcam";

    /**
     * Collapses the three edit-flow sources into one tracker label. For example, "video" gives
     * "gifedit", while "screen" comes back unchanged. Callers still log the raw source to Logger
     * and PastaReporter. A null source throws NullPointerException from equals.
     */
    private static String normalizeSource(String source) {
        if (source.equals("image")||source.equals("video")
                ||source.equals("edit")) {
            return "gifedit";
        }
        return source;
    }

    /**
     * Shares the "settings"/"rate" action with reportRateDialog; only the label, "common" here
     * versus "dialog" there, tells the two apart.
     */
    public static void reportRateCommon() {
        reportHomepageCall("settings", "rate", "common");
    }

    public static void reportShakeAdjust() {
        reportPlainEvent("settings", "shake_adjust");
    }

    public static void reportFinishDialogShow() {
        reportPlainEvent("record_details", "finish_dialog_show");
    }

    public static void reportFinishDialogClose() {
        reportPlainEvent("record_details", "finish_dialog_close");
    }

    public static void reportNewPageShow() {
        reportPlainEvent("homepage", "newpage_show");
    }

    public static void reportNewPageEnd() {
        reportPlainEvent("homepage", "newpage_end");
    }

    public static void reportRecordShow() {
        reportPlainEvent("record_details", "record_show");
    }

    public static void reportExitWindow() {
        reportPlainEvent("record_details", "exit_window");
    }

    public static void reportRecordMove() {
        reportPlainEvent("record_details", "record_move");
    }

    public static void reportAuthorizationShow() {
        reportPlainEvent("record_details", "authorization_show");
    }

    public static void reportAuthorizationClick() {
        reportPlainEvent("record_details", "authorization_click");
    }

    public static void reportRecGifGuide() {
        reportPlainEvent("record_details", "rec_gif_guide");
    }

    public static void reportRecGuideEnd() {
        reportPlainEvent("record_details", "rec_guide_end");
    }

    public static void reportAccessWindowClick() {
        // The label is the device model string from Build.MODEL.
        reportEvent("record_details", "access_window_click", Build.MODEL, null);
    }

    public static void reportHideWindowStatus() {
        // The label is the current setting rendered as "true" or "false" at the moment of the
        // call.
        reportEvent("settings", "hide_window_status", String.valueOf(AppSettings.isHideFloatingWindowWhenScreenRec()), null);
    }

    public static void reportExitWindowStatus() {
        reportEvent("settings", "exit_window_status", String.valueOf(AppSettings.isCloseFloatWindowOnScreenRecFinish()), null);
    }


    public static void reportAppStart() {
        // Logs the start event, then starts PastaReporter, sends the daily-active ping and finally
        // runs reportAlive. As a result, every app start also produces an alive event and a
        // PastaReporter.stop call right after the start call.
        Logger.logEvent("base", "start", null, null);
        PastaReporter.start();
        AnalyticsTracker.sendDau();
        reportAlive();
    }

    public static void reportAlive() {
        // Unlike most methods here, this sends no generic event to AnalyticsTracker or
        // PastaReporter; it calls PastaReporter.stop and AnalyticsTracker.sendAlive instead.
        Logger.logEvent("base", "alive", null, null);
        PastaReporter.stop();
        AnalyticsTracker.sendAlive();
    }

    /**
     * Sent once per app start from the application's background init, as a plain "base" event.
     */
    public static void reportDailyStart() {
        reportEvent("base", "daily_start", null, null);
    }

    /**
     * Sent by the daily report job (at most once per 12 hours), as a plain "base" event.
     */
    public static void reportDailyStatus() {
        reportEvent("base", "daily_status", null, null);
    }

    public static void reportNewUser() {
        // The label is the install source that AppInstallUtils reports for the application
        // instance.
        reportEvent("base", "newuser", AppInstallUtils.getInstallSource(GIFMakerApp.getInstance()), null);
    }

    public static void reportClearData() {
        reportEvent("base", "clear_data", null, null);
    }


    public static boolean isReportDisabled() {
        // Returns false unconditionally; nothing in this class checks it before sending.
        return false;
    }

    // Should return true, if this is the first time the app is opened.
    public static boolean isFirstOpen() {
        // Only the presence of FIRST_OPEN matters: the first call writes the key and returns true,
        // and each later call on the same preferences file returns false. apply writes to disk in
        // the background but updates the in-memory map at once, so a second call in the same
        // process already sees the key. Clearing app data removes the file, so the next call
        // returns true again.
        boolean isFirst = false;
        SharedPreferences pref = GIFMakerApp.getInstance().getSharedPreferences(REPORT_USAGE_PREFS_NAME, Context.MODE_PRIVATE);
        if (!pref.contains(FIRST_OPEN)) {
            pref.edit().putBoolean(FIRST_OPEN, false).apply();
            isFirst = true;
        }
        return isFirst;
    }

    public static void reportSignIn() {
        // The signature checksum serves as the label. The Logger call passes a null action, and
        // PastaReporter counts the checksum under "sign".
        String sigChecksum = SignatureChecker.getSignatureChecksum();
        Logger.logEvent("sign", null, sigChecksum, null);
        PastaReporter.reportCount("sign", sigChecksum);
    }

    public static void reportShareLimitShow() {
        reportEvent("homepage", "share_limit_show", null, null);
    }

    public static void reportNotiAccessClick() {
        reportPlainEvent("settings", "noti_access_click");
    }

    public static void reportFlashlightClick() {
        reportPlainEvent("camera_details", "flashlight_click");
    }

    public static void reportMyGifsClick() {
        reportPlainEvent("homepage", "my_gifs");
    }

    public static void reportImageNumber(int number) {
        // The count is turned into a string label, e.g. 4 gives "4", and sent with no value.
        reportHomepageCall("homepage", "image_number", "" + number);
    }

    public static void reportRecordQuality(int res, int fps) {
        // Logger and the tracker get a compact "res_fps" label, e.g. 720 and 30 give "720_30",
        // while PastaReporter gets the two numbers as separate JSON fields.
        Logger.logEvent("record_details", "record_quality", res + "_" + fps, null);
        AnalyticsTracker.sendEvent("record_details", "record_quality", res + "_" + fps, null);
        JSONObject extras = new JSONObject();
        try {
            extras.put("resolution", res);
            extras.put("fps", fps);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        PastaReporter.report("record_quality", extras);
    }

    public static void reportRecordTime(long time) {
        // The duration goes to Logger and PastaReporter as a string value and to the tracker as a
        // numeric value through sendEventValue, all with a null label.
        Logger.logEvent("record_details", "record_time", null, "" + time);
        AnalyticsTracker.sendEventValue("record_details", "record_time", null, time);
        PastaReporter.reportEvent("record_details", "record_time", null, "" + time);
    }


    public static void reportError(Exception e, String from, String extraMsg) {
        // getMessage can be null, which concatenation renders as "null", e.g. "null from :x". The
        // combined text goes to PastaReporter as the label under category "error" with a null
        // action, with extraMsg as the value; nothing is sent to AnalyticsTracker.
        String errAttr = e.getMessage() + " from :" + from;
        Logger.logMessage("ReportHelper", errAttr + ":" + extraMsg);
        PastaReporter.reportEvent("error", null, errAttr, extraMsg);
    }

    public static void reportHomepageAction(String s) {
        reportPlainEvent("homepage", s);
    }

    public static void reportGifClick(String referSrc, int position) {
        String statSrc = normalizeSource(referSrc);
        // "screen" is overridden after normalization, so the tracker label becomes "dialog_" plus
        // the position; e.g. "screen" at position 3 gives "dialog_3". Logger and the detailed
        // PastaReporter event keep the raw source "screen".
        if (referSrc.equals("screen")) {
            statSrc = "dialog";
        }
        Logger.logEvent("homepage", "gif_click", referSrc, "" + position);
        AnalyticsTracker.sendEvent("homepage", "gif_click", statSrc + "_" + position, null);
        // Argument order here is category, action, normalized source, position as a string, raw
        // source, then a null name.
        PastaReporter.reportDetailedEvent("homepage", "gif_click",
                statSrc, String.valueOf(position), referSrc, null);
    }


    public static void reportSaveResult(String saveResult, long time) {
        String id = null;
        String timeEvent = null;
        // Each known result picks both the event id and its matching timing event. For any other
        // string, both stay null and are passed on as they are. A null saveResult throws
        // NullPointerException from the string switch.
        switch (saveResult) {
            case "result_success":
                id = "save_gif_suc";
                timeEvent = "save_suc_time";
                break;
            case "result_failed":
                id = "save_gif_fail";
                timeEvent = "save_fail_time";
                break;
            case "result_cancel":
                id = "save_gif_cancel";
                timeEvent = "save_cancel_time";
                break;
        }
        Logger.logEvent("editpage", id, "" + time, null);
        // The tracker counts the result without a label and receives the elapsed time separately
        // as a numeric value under the timing event; Logger and PastaReporter get the time as a
        // string label instead.
        AnalyticsTracker.sendEvent("editpage", id, null, null);
        AnalyticsTracker.sendEventValue("editpage", timeEvent, null, time);
        PastaReporter.reportEvent("editpage", id, "" + time, null);
    }

    public static void reportRecordFinish(String reason, long duration, long size) {
        Logger.logEvent("record_details", "record_finish", reason + "_" + duration + "_" + size, null);
        // Only the tracker label reduces size to whole megabytes by integer division, e.g.
        // 5,767,168 bytes gives 5. Logger's label and the JSON extras keep the raw byte count.
        AnalyticsTracker.sendEvent("record_details", "record_finish", reason + "_" + duration + "_" + size / 1024 / 1024, null);
        JSONObject extras = new JSONObject();
        try {
            extras.put("reason", reason);
            extras.put("duration_millis", duration);
            extras.put("size", size);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        PastaReporter.report("record_finish", extras);
    }

    public static void reportShareLimitSuccess(String pkgName, long oriSize, long targetSize, long timeUsed) {
        JSONObject extras = new JSONObject();
        // The extras are filled before the package name is mapped, so they carry the raw package
        // name rather than the short name.
        try {
            extras.put("apppkg", pkgName);
            extras.put("original", oriSize);
            extras.put("compressed", targetSize);
            extras.put("usedTimeMillis", timeUsed);
        } catch (JSONException e) {
            Logger.logException(REPORT_DEBUG_TAG, e);
            Logger.logThrowable("error for reason", e);
        }
        String name;
        // Three known package names map to short names; any other package logs a warning and
        // becomes "UNKNOWN". A null pkgName throws NullPointerException here.
        switch (pkgName) {
            case "jp.naver.line.android":
                name = "line";
                break;
            case "com.tencent.mm":
                name = "wechat";
                break;
            case "com.twitter.android":
                name = "twitter";
                break;
            default:
                Logger.logWarning("no such app");
                name = "UNKNOWN";
        }
        // Sizes become megabytes as floats and the time becomes whole seconds. For example, an
        // unlisted package with 3,145,728 and 1,048,576 bytes and 2,500 ms yields
        // "UNKNOWN_3.00_1.00_2". Locale.US keeps the decimal separator a dot whatever the device
        // locale.
        float origin = oriSize / 1024f / 1024f;
        float compress = targetSize / 1024f / 1024f;
        long timeUsedSecond = timeUsed / 1000;
        String msg = String.format(Locale.US, "%s_%.2f_%.2f_%d", name, origin, compress, timeUsedSecond);
        // Logger receives the full JSON text as its label, the tracker gets the formatted summary,
        // and PastaReporter gets the JSON under the separate name "share_limit_success_stat".
        Logger.logEvent("homepage", "share_limit_success", extras.toString(), null);
        AnalyticsTracker.sendEvent("homepage", "share_limit_success", msg, null);
        PastaReporter.report("share_limit_success_stat", extras);
    }

    public static void reportGifDelete(String referSrc, String name) {
        String statSrc = normalizeSource(referSrc);
        // Labels join source and name with underscores, and only the tracker label uses the
        // normalized source. For example, "edit" and "a.gif" give "gifedit_a.gif" there and
        // "edit_a.gif" in Logger.
        Logger.logEvent("homepage", "gif_delete", referSrc + "_" + name, null);
        AnalyticsTracker.sendEvent("homepage", "gif_delete", statSrc + "_" + name, null);
        PastaReporter.reportDetailedEvent("homepage", "gif_delete",
                statSrc, null, referSrc, name);
    }

    public static void reportGifShare(String referSrc, String name, String shareAction) {
        String statSrc = normalizeSource(referSrc);
        Logger.logEvent("homepage", "gif_share", referSrc + "_" + name + "_" + shareAction, null);
        AnalyticsTracker.sendEvent("homepage", "gif_share", statSrc + "_" + name + "_" + shareAction, null);
        // The share action takes the position slot of the detailed event, followed by the raw
        // source and the name.
        PastaReporter.reportDetailedEvent("homepage", "gif_share",
                statSrc, shareAction, referSrc, name);
    }

    public static void reportEvent(String category, String action, String label, String value) {
        // Logger and PastaReporter receive all four arguments, but the tracker always gets a null
        // value, so a value passed here reaches only the other two sinks.
        Logger.logEvent(category, action, label, value);
        AnalyticsTracker.sendEvent(category, action, label, null);
        PastaReporter.reportEvent(category, action, label, value);
    }

    public static void reportShootStart(String flash, String aspect, String orientation, String facing, String guideMethod) {
        // The label order is guideMethod, flash, aspect, orientation, facing, which differs from
        // the parameter order. The JSON extras name each field, so PastaReporter's data does not
        // depend on that order.
        String name = String.format(Locale.US, "%s_%s_%s_%s_%s", guideMethod, flash, aspect, orientation, facing);
        Logger.logEvent("camera_details", "shoot_start", name, null);
        AnalyticsTracker.sendEvent("camera_details", "shoot_start", name, null);
        JSONObject extras = new JSONObject();
        try {
            extras.put("guide_method", guideMethod);
            extras.put("flash", flash);
            extras.put("aspect", aspect);
            extras.put("orientation", orientation);
            extras.put("facing", facing);
        } catch (JSONException e) {
            Logger.logException("ReportHelper", e);
        }
        PastaReporter.report("shoot_start", extras);

    }

    public static void reportExitWindowToggle(boolean enable) {
        String id = null;
        // Maps the toggle's new state to one of two action names, each sent without a label.
        if (enable) {
            id = "exit_window_open";
        } else {
            id = "exit_window_close";
        }
        reportPlainEvent("settings", id);
    }

    public static void reportScreenRatioClick() {
        reportPlainEvent("camera_details", "screenratio_click");
    }

    public static void reportCameraClick() {
        reportPlainEvent("camera_details", "camera_click");
    }

    public static void reportSubtitleFont() {
        reportPlainEvent("settings", "subtitle_font");
    }

    public static void reportRateDialog() {
        reportHomepageCall("settings", "rate", "dialog");
    }

    public static void reportRateClose() {
        reportPlainEvent("settings", "rate_close");
    }

    public static void reportFpsMove() {
        reportEvent("editpage", "fps_move", null, null);
    }

    public static void reportGuideCardShow() {
        reportPlainEvent("homepage", "guide_card_show");
    }

    public static void reportGuideCardClose() {
        reportPlainEvent("homepage", "guide_card_close");
    }

    public static void reportVideoTransShow() {
        reportPlainEvent("homepage", "video_trans_show");
    }

    public static void reportVideoTransCancel() {
        reportPlainEvent("homepage", "video_trans_cancel");
    }

    public static void reportVideoTransSuccess() {
        reportPlainEvent("homepage", "video_trans_success");
    }

    public static void reportSettingsClick() {
        reportPlainEvent("homepage", "settings_click");
    }

    public static void reportGifDuration(int second) {
        Logger.logEvent("editpage", "gif_duration", "len", "" + second);
        // The tracker value is converted to milliseconds, e.g. 5 seconds becomes 5000. Logger and
        // PastaReporter keep the seconds as a string, and Logger also adds the fixed label "len".
        AnalyticsTracker.sendEventValue("editpage", "gif_duration", null, second * 1000);
        PastaReporter.reportEvent("editpage", "gif_duration", null, "" + second);
    }

    public static void reportShareLimitCancel(long timeConsumed) {
        Logger.logEvent("homepage", "share_limit_cancel", null, "" + timeConsumed);
        // Only the tracker label is in whole seconds, e.g. 4,500 ms gives "4"; the other two sinks
        // get the raw milliseconds as the value.
        AnalyticsTracker.sendEvent("homepage", "share_limit_cancel", String.valueOf(timeConsumed / 1000), null);
        PastaReporter.reportEvent("homepage", "share_limit_cancel", null, "" + timeConsumed);
    }

    public static void reportFolderClick(String folderName) {
        reportHomepageCall("homepage", "folder_click", folderName);
    }

    public static void reportLoadingTime(String source, long time) {
        Logger.logEvent("editpage", "loading_time_usage", source, "" + time);
        // The source is the label in every sink; the time is numeric for the tracker and a string
        // elsewhere.
        AnalyticsTracker.sendEventValue("editpage", "loading_time_usage", source, time);
        PastaReporter.reportEvent("editpage", "loading_time_usage", source, "" + time);
    }

    public static void reportShootFinish(String reason, long duration, long size) {
        // Size is reduced to whole megabytes and cast to int before formatting, while the duration
        // stays unrounded in the label. For example, reason r, 12,000 ms and 3,500,000 bytes give
        // "r_12000_3".
        int sizeM = (int) (size / 1024 / 1024);
        String name = String.format(Locale.US, "%s_%d_%d", reason, duration, sizeM);
        Logger.logEvent("camera_details", "shoot_finish", name, null);
        AnalyticsTracker.sendEvent("camera_details", "shoot_finish", name, null);
        // The duration is also sent alone as a numeric value under a separate "shoot_time" action,
        // in addition to appearing inside the shoot_finish label.
        AnalyticsTracker.sendEventValue("camera_details", "shoot_time", null, duration);
        JSONObject extras = new JSONObject();
        try {
            extras.put("reason", reason);
            extras.put("duration", duration);
            extras.put("size", size);
        } catch (JSONException e) {
            Logger.logException("ReportHelper", e);
        }
        PastaReporter.report("shoot_finish", extras);

    }

    public static void reportGifEdit(String referSrc, String name) {
        String statSrc = normalizeSource(referSrc);
        Logger.logEvent("homepage", "gif_edit", referSrc + "_" + name, null);
        AnalyticsTracker.sendEvent("homepage", "gif_edit", statSrc + "_" + name, null);
        PastaReporter.reportDetailedEvent("homepage", "gif_edit",
                statSrc, null, referSrc, name);
    }

    public static void reportGifDeleteResult(String referSrc, String name, String result) {
        // Only the two listed result strings produce events; any other result reports nothing.
        // Unlike the other gif methods, the label is the gif name rather than the source, and no
        // normalization is applied.
        if (result.equals("result_success")) {
            Logger.logEvent("homepage", "gif_delete_suc", name, null);
            AnalyticsTracker.sendEvent("homepage", "gif_delete_suc", name, null);
            // The name fills both the normalized-source slot and the final name slot, with the raw
            // source between them.
            PastaReporter.reportDetailedEvent("homepage", "gif_delete_suc",
                    name, null, referSrc, name);

        } else if (result.equals("result_failed")) {
            Logger.logEvent("homepage", "gif_delete_fail", name, null);
            AnalyticsTracker.sendEvent("homepage", "gif_delete_fail", name, null);
            PastaReporter.reportDetailedEvent("homepage", "gif_delete_fail",
                    name, null, referSrc, name);
        }
    }

    public static void reportHideWindowToggle(boolean enable) {
        String id = null;
        if (enable) {
            id = "hide_window_open";
        } else {
            id = "hide_window_close";
        }
        reportPlainEvent("settings", id);
    }

    public static void reportImageRemove() {
        reportHomepageCall("homepage", "image_remove", null);
    }

    public static void reportGifQuality(int lv) {
        String qlt = null;
        // Levels 0, 1 and 2 map to high, medium and low; any other level is reported as high after
        // a debug log.
        switch (lv) {
            case 0:
                qlt = "high";
                break;
            case 1:
                qlt = "medium";
                break;
            case 2:
                qlt = "low";
                break;
            default:
                qlt = "high";
                Logger.logDebug("cant recognize such color level");
        }
        reportHomepageCall("homepage", "gif_quality", qlt);
    }

    public static void reportShootTransTime(long time) {
        // This uses the same three-way split as reportRecordTime, but under the camera_details
        // category.
        Logger.logEvent("camera_details", "shoot_trans_time", null, "" + time);
        AnalyticsTracker.sendEventValue("camera_details", "shoot_trans_time", null, time);
        PastaReporter.reportEvent("camera_details", "shoot_trans_time", null, "" + time);
    }

    public static void reportGifShareClick(String referSrc) {
        String statSrc = normalizeSource(referSrc);
        Logger.logEvent("homepage", "gif_share_click", referSrc, null);
        AnalyticsTracker.sendEvent("homepage", "gif_share_click", statSrc, null);
        PastaReporter.reportDetailedEvent("homepage", "gif_share_click",
                statSrc, null, referSrc, null);
    }

    public static void reportGifInfoFromFile(final String referSrc, String filePath) {
        try {
            // A file the decoder cannot open raises IOException, which is handled in the catch at
            // the end of this method.
            GifDecoder gif = new GifDecoder(new pl.droidsonroids.gif.InputSource.FileSource(filePath));
            final int duration = gif.getDuration();
            int width = gif.getWidth();
            int height = gif.getHeight();
            final long bytes = gif.getSourceLength();
            // All needed values are read into locals before recycle releases the decoder, so
            // nothing after this line touches it.
            gif.recycle();

            final JSONObject extras = new JSONObject();
            try {
                extras.put("from", referSrc);
                extras.put("duration", duration);
                extras.put("width", width);
                extras.put("height", height);
                extras.put("size", bytes);
            } catch (JSONException e) {
                Logger.logException("ReportHelper", e);
                Logger.logWarning("cant generate a json");
            }
            // Logger gets the JSON text as its value, and PastaReporter gets the JSON under
            // "success_gif_info".
            Logger.logEvent("homepage", "success_gif_info", referSrc, extras.toString());
            PastaReporter.report("success_gif_info", extras);

            // The tracker gets three separate labelled events, each prefixed with the raw,
            // unnormalized source: size in whole megabytes, resolution as width x height, and
            // duration in whole seconds, e.g. 2,500 ms gives 2.
            AnalyticsTracker.sendEvent("homepage", "gif_size", referSrc + "_" + bytes / 1024 / 1024, null);
            AnalyticsTracker.sendEvent("homepage", "gif_resolution", referSrc + "_" + width + "x" + height, null);
            AnalyticsTracker.sendEvent("homepage", "gif_time", referSrc + "_" + TimeUnit.MILLISECONDS.toSeconds(duration), null);
        } catch (IOException e) {
            Logger.logError("ReportHelper", "pass a bad gif for report.", e);
            // The error record carries the decoder's message, a fixed origin text and
            // "path:source" as the extra message.
            reportError(e, "pass a bad gif for report", filePath + ":" + referSrc);
        }
    }

    private static void reportHomepageCall(String page, String action, String label) {
        // Despite the name, any page is forwarded as the category; this step only adds a null
        // value.
        reportEvent(page, action, label, null);
    }

    public static void reportShakeToggle(boolean enable) {
        String id = null;
        if (enable) {
            id = "shake_open";
        } else {
            id = "shake_close";
        }
        reportPlainEvent("settings", id);
    }

    public static void reportImageSelect() {
        // Shares the image_select action with reportImageSelectPreview; the label "imageselect"
        // versus "preview" tells them apart.
        reportHomepageCall("homepage", "image_select", "imageselect");
    }

    public static void reportGifInfo(String arg) {
        Logger.logEvent("homepage", "gif_info", arg, null);
        AnalyticsTracker.sendEvent("homepage", "gif_info", arg, null);
        PastaReporter.reportEvent("homepage", "gif_info", arg, null);
    }

    public static void reportShootCancel(String reason, String action) {
        // The label joins reason then action, while the JSON stores the action under the key
        // "choice".
        String name = reason + "_" + action;
        Logger.logEvent("camera_details", "shoot_cancel", name, null);
        AnalyticsTracker.sendEvent("camera_details", "shoot_cancel", name, null);
        JSONObject extras = new JSONObject();
        try {
            extras.put("reason", reason);
            extras.put("choice", action);
        } catch (JSONException e) {
            Logger.logException("ReportHelper", e);
        }
        PastaReporter.report("shoot_cancel", extras);
    }

    public static void reportNotiAccessState(boolean enabled) {
        // The flag's string form is appended, giving "noti_access_true" or "noti_access_false".
        String id = "noti_access_" + String.valueOf(enabled);
        reportPlainEvent("settings", id);
    }

    public static void reportImageSelectPreview() {
        reportHomepageCall("homepage", "image_select", "preview");
    }

    public static void reportEditPageEvent(String arg) {
        reportPlainEvent("editpage", arg);
    }

    public static void reportGuideBack(String place, String act) {
        // Place and act are joined for Logger and the tracker, and kept as separate JSON fields
        // for PastaReporter.
        String name = place + "_" + act;
        Logger.logEvent("homepage", "guide_back", name, null);
        AnalyticsTracker.sendEvent("homepage", "guide_back", name, null);
        JSONObject extras = new JSONObject();
        try {
            extras.put("place", place);
            extras.put("act", act);
        } catch (JSONException e) {
            Logger.logException("ReportHelper", e);
        }
        PastaReporter.report("guide_back", extras);
    }

    public static void reportImageSelectCancel() {
        // Shares the image_select_cancel action with reportImageSelectCancelPreview, split only by
        // the label.
        reportHomepageCall("homepage", "image_select_cancel", "imageselect");
    }

    public static void reportEditPageAction(String action) {
        reportPlainEvent("editpage", action);
    }

    public static void reportRequested(String type, String extra) {
        // The action name is derived from the type, e.g. "x" gives "x_requested", with extra as
        // the label.
        reportHomepageCall("homepage", type + "_requested", extra);
    }

    public static void reportImageSelectCancelPreview() {
        reportHomepageCall("homepage", "image_select_cancel", "preview");
    }

    public static void reportSaveGifClick(String referSrc) {
        reportHomepageCall("editpage", "save_gif_click", referSrc);
    }

    public static void reportIplEvent(String event, String data) {
        // Measures the time since first install as stored by AppSettings. 60 * 60 * 1000 is
        // 3,600,000 ms, so events reach IPLLib only during the first hour: 1,800,000 ms after
        // install passes, while 3,600,000 does not. Later events are dropped without any log.
        long deltaMillis = System.currentTimeMillis() - AppSettings.getFirstInstallTimeMillis();
        if (deltaMillis < 60 * 60 * 1000) {
            IPLLib.reportEvent(event, data);
        }
    }

    public static void reportImagePreview() {
        reportHomepageCall("homepage", "image_preview", null);
    }

    public static void reportLoadingFailed(String external) {
        reportEvent("editpage", "loading_failed", external, null);

    }

    private static void reportPlainEvent(String page, String action) {
        // This is the lowest-detail path: the action only, with a null label, handed to
        // reportHomepageCall and on to reportEvent.
        reportHomepageCall(page, action, null);
    }

    public static void reportImageNext() {
        reportPlainEvent("homepage", "image_next");
    }

    public static void reportSettingsEvent(String arg) {
        reportPlainEvent("settings", arg);
    }

    public static void reportVideoSelect() {
        reportPlainEvent("homepage", "video_select");
    }

    public static void reportGifFps(String arg) {
        reportHomepageCall("settings", "gif_fps", arg);
    }

    public static void reportGifSelect() {
        reportPlainEvent("homepage", "gif_select");
    }

    public static void reportGifResolution(String arg) {
        reportHomepageCall("settings", "gif_resolution", arg);
    }

    public static void reportSliderMove() {
        reportPlainEvent("editpage", "slider_move");
    }

    public static void reportTimeLimitClick(String arg) {
        reportHomepageCall("settings", "time_limit_click", arg);
    }

    public static void reportSliderClick() {
        reportPlainEvent("editpage", "slider_click");
    }

    public static void reportRecordStart(String arg) {
        reportHomepageCall("record_details", "record_start", arg);
    }

    public static void reportAdjustTimeOk() {
        reportPlainEvent("editpage", "adjust_time_ok");
    }

    public static void reportRecordStop(String arg) {
        reportHomepageCall("record_details", "record_stop", arg);
    }

    public static void reportSpeedMove() {
        reportPlainEvent("editpage", "speed_move");
    }

    public static void reportTransFail(String arg) {
        reportEvent("record_details", "trans_fail", arg, null);
    }

    public static void reportCropAdjust() {
        reportPlainEvent("editpage", "crop_adjust");
    }

    public static void reportRecordAppStart(String arg) {
        reportEvent("record_details", "record_app_start", arg, null);
    }

    public static void reportCropMove() {
        reportPlainEvent("editpage", "crop_move");
    }

    public static void reportAuthorizationResult(String arg) {
        // Any string other than "result_success" is counted as a cancel, including
        // "result_failed".
        if (arg.equals("result_success")) {
            reportPlainEvent("record_details", "authorization_ok");
        } else {
            reportPlainEvent("record_details", "authorization_cancel");
        }
    }

    public static void reportCropConfirm() {
        reportPlainEvent("editpage", "crop_confirm");
    }

    public static void reportScreenView(String screenName) {
        // Logged with the fixed category "SCREEN_VIEW" and the screen name as the action. The
        // tracker gets a dedicated screen call rather than an event.
        Logger.logEvent("SCREEN_VIEW", screenName, null, null);
        AnalyticsTracker.sendScreen(screenName);
        PastaReporter.reportEvent("SCREEN_VIEW", screenName, null, null);
    }

    public static void reportAddText() {
        reportPlainEvent("editpage", "add_text");
    }

    public static void reportInstallReferrer(String referrer) {
        String saved = AppSettings.getSavedReferrer();
        // The first saved referrer is kept. When none is stored, the referrer is reported and then
        // saved. After that, each call reports the new and stored values side by side but leaves
        // the stored one unchanged, so r_old stays the first referrer.
        if (TextUtils.isEmpty(saved)) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("r", referrer);
                extras.put("r_t", System.currentTimeMillis());
                PastaReporter.report("install_referrer", extras);
                // setSavedReferrer runs only after the report call, inside the same try. If a
                // JSONException occurs before it, nothing is saved, and the next call takes this
                // branch again.
                AppSettings.setSavedReferrer(referrer);
            } catch (JSONException e) {
                Logger.logException("ReportHelper", e);
            }
        } else {
            JSONObject extras = new JSONObject();
            try {
                extras.put("r_new", referrer);
                extras.put("r_old", saved);
                extras.put("r_new_t", System.currentTimeMillis());
                PastaReporter.report("install_referrer_change", extras);
            } catch (JSONException e) {
                Logger.logException("ReportHelper", e);
            }
        }
    }

    public static void reportTextConfirm() {
        reportPlainEvent("editpage", "text_confirm");
    }

    public static void reportRecordDevice(String arg) {
        // The action comes from the caller, and the label is the manufacturer and model joined by
        // a hyphen.
        reportEvent("record_details", arg, Build.MANUFACTURER + "-" + Build.MODEL, null);
    }

    public static void reportTextEdit() {
        reportPlainEvent("editpage", "text_edit");
    }

    public static void reportShootStop(String arg) {
        reportHomepageCall("camera_details", "shoot_stop", arg);
    }

    public static void reportResolutionMove() {
        reportPlainEvent("editpage", "resolution_move");
    }

    public static void reportShootFail(String arg) {
        reportHomepageCall("camera_details", "shoot_fail", arg);
    }

    public static void reportSaveGif() {
        reportPlainEvent("editpage", "save_gif");
    }

    public static void reportShootTransFail(String arg) {
        reportHomepageCall("camera_details", "shoot_trans_fail", arg);
    }

    public static void reportMoreApps() {
        reportEvent("editpage", "share_moreapps", null, null);
    }


    public static void reportGuideCardClick(String arg) {
        reportHomepageCall("homepage", "guide_card_click", arg);
    }

    public static void reportSdcardOk() {
        // sdcard_ok and sdcard_no are separate actions, each sent without a label.
        reportPlainEvent("settings", "sdcard_ok");
    }

    public static void reportGuideCameraShow(String arg) {
        // Show and close of the camera guide each carry the caller's label, so the two counts can
        // be matched label by label.
        reportHomepageCall("homepage", "guide_camera_show", arg);
    }

    public static void reportSdcardNo() {
        reportPlainEvent("settings", "sdcard_no");
    }

    public static void reportGuideCameraClose(String arg) {
        reportHomepageCall("homepage", "guide_camera_close", arg);
    }
}
