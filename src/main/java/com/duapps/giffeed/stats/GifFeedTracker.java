/*
 * Turns user actions in the GIF feed into analytics events. Every public report method builds an
 * optional label from its arguments and sends the same category, action and label down two paths.
 * One path is EventReporter, which packs them into JSON for EventService; the other is the
 * listener returned by FeedGlobals.getCurrentActivity, if one is set. Load-time and use-time
 * reports also hand their duration to the listener as a number through sendStatWithValue. The
 * class holds no state, and all event strings come from the constants below, so renaming one
 * changes what both paths record.
 */
package com.duapps.giffeed.stats;

import android.content.Context;

import com.duapps.giffeed.FeedGlobals;

/**
 * 记录GifSDK中的各种行为
 */

public class GifFeedTracker {
    /**
     * Passed as the event type to EventReporter and as the category to the listener in every
     * report, so both paths group all feed events under one id.
     */
    public static final String CATEGORY_GIF_FEED_EVENT = "gif_feed_sdk";

    public static final String ACTION_GIF_SHOW = "gifsdk_gif_show";
    public static final String ACTION_GIF_CLICK = "gifsdk_gif_click";

    public static final String ACTION_SHARE_CLICK = "gifsdk_share_click";

    /**
     * The three load-time actions share one shape: reportSmallLoadTime, reportLargeLoadTime and
     * reportStaticLoadTime each send the duration both as label text and as a number.
     */
    public static final String ACTION_GIF_LOADTIME_SMALL = "gifsdk_gif_loadtime_small";

    public static final String ACTION_GIF_LOADTIME_LARGE = "gifsdk_gif_loadtime_large";
    public static final String ACTION_GIF_LOADTIME_STATIC = "gifsdk_gif_loadtime_static";

    public static final String ACTION_GIF_PLAY = "gifsdk_gif_play";
    public static final String ACTION_GIF_STOP = "gifsdk_gif_stop";

    public static final String ACTION_LOADMORE = "gifsdk_loadmore";

    public static final String ACTION_NOINTERNET = "gifsdk_nointernet";
    public static final String ACTION_NOINTERNET_RETRY = "gifsdk_nointernet_retry";

    public static final String ACTION_TAG_SHOW = "gifsdk_tag_show";
    public static final String ACTION_TAG_CLICK = "gifsdk_tag_click";

    public static final String ACTION_CATEGORY_SHOW = "gifsdk_category_show";

    public static final String ACTION_REFRESH = "gifsdk_refresh";
    public static final String ACTION_USE_TIME = "gifsdk_use_time";

    public static void reportTagShow(Context context, String from, int tagId, String tagName) {
        // Fields are joined with underscores in this order. For example, from "feed", tagId 3 and
        // tagName "cats" give "feed_3_cats". A null string field becomes the text "null".
        String label = String.format("%s_%d_%s", from, tagId, tagName);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_TAG_SHOW, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_TAG_SHOW, label);
    }

    /**
     * Unlike the show report, this label has no source field: tagId 3 and tagName "cats" give
     * "3_cats".
     */
    public static void reportTagClick(Context context, int tagId, String tagName) {
        String label = String.format("%d_%s", tagId, tagName);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_TAG_CLICK, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_TAG_CLICK, label);
    }

    /**
     * Uses the same id-then-text label shape as the tag click; for example, categoryId 2 and title
     * "Funny" give "2_Funny".
     */
    public static void reportCategoryShow(Context context, int categoryId, String title) {
        String label = String.format("%d_%s", categoryId, title);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_CATEGORY_SHOW, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_CATEGORY_SHOW, label);
    }

    public static void reportGifShow(Context context, String source, String tagNames, int gifId) {
        // For example, source "trending", tagNames "cats" and gifId 9 give "trending_cats_9".
        String label = String.format("%s_%s_%d", source, tagNames, gifId);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_SHOW, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_SHOW, label);
    }

    /**
     * Builds the same label as reportGifShow, so a show and a click on one GIF can be matched by
     * label.
     */
    public static void reportGifClick(Context context, String source, String tagNames, int gifId) {
        String label = String.format("%s_%s_%d", source, tagNames, gifId);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_CLICK, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_CLICK, label);
    }

    /**
     * Refresh, no-internet, retry, play and stop reports carry no details: label and value are
     * null on both paths, so only the action identifies the event.
     */
    public static void reportRefresh(Context context) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_REFRESH, null, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_REFRESH, null);
    }

    /**
     * The gif type string becomes the label as given, with no formatting, and null is passed
     * through unchanged.
     */
    public static void reportLoadMore(Context context, String gifType) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_LOADMORE, gifType, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_LOADMORE, gifType);
    }

    /**
     * The label is the id and the package name joined by an underscore; for example, id 12 and
     * package "com.example.chat" give "12_com.example.chat".
     */
    public static void reportShareClick(Context context, int id, String packageName) {
        String label = String.format("%d_%s", id, packageName);
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_SHARE_CLICK, label, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_SHARE_CLICK, label);
    }

    /**
     * The duration is sent twice: as text in the label, so 350 becomes "350", and as the long
     * value for the listener. EventReporter gets only the text, with a null value.
     */
    public static void reportStaticLoadTime(Context context, long time) {
        String label = "" + time;
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_STATIC, label, null);
        sendStatWithValue(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_STATIC, label, time);
    }

    public static void reportLargeLoadTime(Context context, long time) {
        String label = "" + time;
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_LARGE, label, null);
        sendStatWithValue(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_LARGE, label, time);
    }

    public static void reportSmallLoadTime(Context context, long time) {
        String label = "" + time;
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_SMALL, label, null);
        sendStatWithValue(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_LOADTIME_SMALL, label, time);
    }

    public static void reportNoInternet(Context context) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_NOINTERNET, null, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_NOINTERNET, null);
    }

    public static void reportNoInternetRetry(Context context) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_NOINTERNET_RETRY, null, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_NOINTERNET_RETRY, null);
    }

    /**
     * Here gifType is the label and the duration goes into EventReporter's value field as text.
     * The listener gets the same label with the duration as a number; for example, gifType "hot"
     * and 60000 send label "hot" and value "60000".
     */
    public static void reportUseTime(Context context, String gifType, long time) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_USE_TIME, gifType, "" + time);
        sendStatWithValue(CATEGORY_GIF_FEED_EVENT, ACTION_USE_TIME, gifType, time);
    }

    public static void reportGifPlay(Context context) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_PLAY, null, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_PLAY, null);
    }

    public static void reportGifStop(Context context) {
        EventReporter.reportEvent(context,CATEGORY_GIF_FEED_EVENT, ACTION_GIF_STOP, null, null);
        sendStat(CATEGORY_GIF_FEED_EVENT, ACTION_GIF_STOP, null);
    }

    /**
     * When no activity is registered, nothing goes to the listener, but the EventReporter call
     * made just before still goes out, so the two paths can record different counts.
     */
    private static void sendStat(String category, String action, String label) {
        FeedGlobals.EventListener currentActivity = FeedGlobals.getCurrentActivity();
        if (currentActivity != null) currentActivity.onEvent(category, action, label);
    }

    /**
     * Same as sendStat, but it calls onEventWithValue so the listener gets the numeric value as well.
     */
    private static void sendStatWithValue(String category, String action, String label, long value) {
        FeedGlobals.EventListener currentActivity = FeedGlobals.getCurrentActivity();
        if (currentActivity != null) currentActivity.onEventWithValue(category, action, label, value);
    }
}
