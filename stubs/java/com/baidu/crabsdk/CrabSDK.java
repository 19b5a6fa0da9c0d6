package com.baidu.crabsdk;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

/**
 * Stand-in for the outside crash-reporting SDK (CrabSDK), which uploads crashes to its maker's
 * server and cannot be had here. It takes the settings the app's start gives it and uploads
 * nothing.
 */
public class CrabSDK {
    private static Context appContext;
    private static String appKey;
    private static boolean debugMode;

    /**
     * Throws NullPointerException for a null context, as the app's start expects of the SDK.
     */
    public static void init(Context context, String key) {
        appContext = context.getApplicationContext();
        appKey = key;
    }

    public static void setUid(String value) {
    }

    public static void setCollectScreenshot(boolean collect) {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setSendPrivacyInformation(boolean send) {
    }

    public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
    }

    public static void setUsersCustomKV(String key, String value) {
    }

    public static void setChannel(String value) {
    }

    // Activity tracking: the real SDK records these for its crash context; here they do nothing.

    public static void dispatchTouchEvent(MotionEvent event, Activity activity) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void doActivityStart(Activity activity) {
    }
}
