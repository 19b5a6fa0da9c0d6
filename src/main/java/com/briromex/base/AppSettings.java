package com.briromex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static facade over the "sp_durecorder" preferences. Every accessor dereferences store, so init
 * must run first or a NullPointerException follows.
 */
public class AppSettings {

    private static PreferenceStore store;


    public static void init(final Context context) {
        store = new PreferenceStore() {
            @Override
            protected SharedPreferences createPrefs() {
                return context.getApplicationContext().getSharedPreferences("sp_durecorder", 0);
            }
        };

        // A missing key reads as -1, so the time is written only once. Later calls see a stored
        // non-negative value and leave it alone.
        final long time = store.getLong2("FIRST_INSTALL_TIME_MILLIS", -1);
        if(time < 0) {
            store.putLong2("FIRST_INSTALL_TIME_MILLIS", System.currentTimeMillis());
        }
    }

    public static void clearLegacyHook() {

    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static void clearLegacyFlag() {

    }

    public static boolean isDisabledByDefault() {
        return false;
    }

    public static void clearObsoleteHook() {
    }

    public static boolean isFlagSet(String flagName) {
        // Flags that were never set read as false.
        return store.getBoolean2(flagName, false);
    }

    public static void setFlagTrue(String flagName) {
        store.putBoolean2(flagName, true);
    }

    public static boolean isUserExperienceProgramDisabled() {
        return store.getBoolean2("k_uepd", false);
    }

    public static void setUserExperienceProgramDisabled(boolean checked) {
        store.putBoolean2("k_uepd", checked);
    }

    public static boolean isOpenShakeFunction() {
        return store.getBoolean2("OpenShakeFunction", true);
    }

    public static void setOpenShakeFunction(boolean openShakeFunction) {
        store.putBoolean2("OpenShakeFunction", openShakeFunction);
    }

    public static float getShakeToStopSensitivity() {
        return store.getFloat2("shakeToStopSensitivityValue", 0.5f);
    }

    public static void setShakeToStopSensitivity(float sensitivity) {
        store.putFloat2("shakeToStopSensitivityValue", sensitivity);
    }

    public static void setSavedCapturedFilePath(String filePath) {
        store.putString2("saveCapturedFilePath", filePath);
    }

    public static String getSavedCapturedFilePath() {
        return store.getString2("saveCapturedFilePath", null);
    }

    public static void setCaptureInterruptedTimeMillis(long value) {
        store.putLong2("CaptureInterruptedTimeMillis", value);
    }

    public static long getCaptureInterruptedTimeMillis() {
        return store.getLong2("CaptureInterruptedTimeMillis", 0);
    }

    /**
     * -1 means no time has been recorded.
     */
    public static long getFirstInstallTimeMillis() {
        return store.getLong2("FIRST_INSTALL_TIME_MILLIS", -1);
    }

    public static void setHideFloatingWindowWhenScreenRec(boolean checked) {
        store.putBoolean2("HideFloatingWindowWhenScreenRec", checked);
    }

    public static boolean isHideFloatingWindowWhenScreenRec() {
        return store.getBoolean2("HideFloatingWindowWhenScreenRec", false);
    }

    public static void setCloseFloatWindowOnScreenRecFinish(boolean checked) {
        store.putBoolean2("CloseFloatWindowOnScreenRecFinish", checked);
    }

    public static boolean isCloseFloatWindowOnScreenRecFinish() {
        return store.getBoolean2("CloseFloatWindowOnScreenRecFinish", false);
    }

    public static void setScreenRecTimeLimit(long millis) {
        store.putLong2("screen_rec_time_limit", millis);
    }

    public static long getScreenRecTimeLimit() {
        // The default is 30 s, returned as 30000 ms.
        return store.getLong2("screen_rec_time_limit", TimeUnit.SECONDS.toMillis(30));
    }

    public static void setScreenRecFps(int fps) {
        store.putInt2("screen_rec_fps", fps);
    }

    public static int getScreenRecFps() {
        return store.getInt2("screen_rec_fps", 10);
    }

    public static void setScreenRecResolution(int res) {
        store.putInt2("screen_rec_resolution", res);
    }

    public static int getScreenRecResolution() {
        return store.getInt2("screen_rec_resolution", 480);
    }

    public static void setAppLanguage(String language) {
        store.putString2("sp_app_language", language);
    }

    public static String getAppLanguage(String defLanguage) {
        return store.getString2("sp_app_language", defLanguage);
    }


    public static void setKeySignTag(String tag) {
        store.putString2("key_sign_tag", tag);
    }

    public static String getKeySignTag() {
        return store.getString2("key_sign_tag", null);
    }

    public static void setSavedReferrer(String referrer) {
        store.putString2("saved_referrer", referrer);
    }

    public static String getSavedReferrer() {
        return store.getString2("saved_referrer", null);
    }

    public static void setLastReportTime(long millis) {
        store.putLong2("last_report_time", millis);
    }

    public static long getLastReportTime() {
        return store.getLong2("last_report_time", 0);
    }

    /**
     * Returns true on the first call only. It then persists false, so every later call returns
     * false.
     */
    public static boolean consumeTrimViewFirstRun() {
        boolean isFirstTime = store.getBoolean2("KEY_TRIM_VIEW_FIRST_RUN", true);
        store.putBoolean2("KEY_TRIM_VIEW_FIRST_RUN", false);
        return isFirstTime;
    }

    public static boolean isTpcDone() {
        return store.getBoolean2("k_tpc", false);
    }

    public static void markTpcDone() {
        store.putBoolean2("k_tpc", true);
    }

    public static boolean isTrimmedMode() {
        return false;
    }

    public static void setBuvc(int buvc) {
        store.putInt2("k_buvc", buvc);
    }

    public static void setRgdt(int rgdt) {
        store.putInt2("k_rgdt", rgdt);
    }

    public static int getRgdt() {
        return store.getInt2("k_rgdt", 0);
    }

    public static void setLastRgdt(long time) {
        store.putLong2("k_lrgdt", time);
    }

    public static long getLastRgdt() {
        return store.getLong2("k_lrgdt", 0);
    }

    public static void setArl(int arl) {
        store.putInt2("k_arl", arl);
    }

    public static int getArl() {
        return store.getInt2("k_arl", 1);
    }

    /**
     * Changes whenever the storage location changes, so the caches know to look up their
     * directories again.
     */
    public static int getStorageVersion() {
        return getArl();
    }

    /**
     * The remaining entries are joined again with a leading ':', so the stored value keeps its
     * format. Empty segments left in older values are dropped by getKeyboardEnabledPackages.
     */
    public static void removeKeyboardEnabledPackage(String packageName) {
        List<String> packages = getKeyboardEnabledPackages();
        if (packages.remove(packageName)) {
            store.putString2("keyboard_enabled_pkg", ":" + TextUtils.join(":", packages));
        }
    }

    public static boolean isKeyboardEnabledPackage(String packageName) {
        return getKeyboardEnabledPackages().contains(packageName);
    }

    /**
     * Entries are ':'-joined with a leading separator. For example, adding "a" then "b" to an
     * empty value stores ":a:b".
     */
    public static void addKeyboardEnabledPackage(String packageName) {
        String packages = store.getString2("keyboard_enabled_pkg", "");
        if (!isKeyboardEnabledPackage(packageName)) {
            packages = packages + ":" + packageName;
            store.putString2("keyboard_enabled_pkg", packages);
        }
    }

    public static boolean hasKeyboardEnabledPackages() {
        return getKeyboardEnabledPackages().size() > 0;
    }

    /**
     * Splitting ":a:b" yields "", "a", "b". Empty segments are skipped, so an empty store gives an
     * empty list.
     */
    public static List<String> getKeyboardEnabledPackages() {
        String packages = store.getString2("keyboard_enabled_pkg", "");
        String[] list = packages.split(":");
        List<String> pkgList = new ArrayList<>();
        for(String row : list) {
            if(!TextUtils.isEmpty(row)){
                pkgList.add(row);
            }
        }
        return pkgList;
    }

    /**
     * Returns true until markKeyboardPackagesInitialized has run, which stores false.
     */
    public static boolean isKeyboardPackagesInitialized() {
        return store.getBoolean2("init_keyboard_enabled_pkg", true);
    }

    public static void markKeyboardPackagesInitialized() {
        store.putBoolean2("init_keyboard_enabled_pkg", false);
    }

    /**
     * This and the flags below default to true when absent. They become false only through their
     * paired disable or mark method.
     */
    public static boolean isNotificationPageEnabled() {
        return store.getBoolean2("nskpg", true);
    }

    public static void disableNotificationPage() {
        store.putBoolean2("nskpg", false);
    }

    public static long getMaxCacheBytes() {
        // 512 * 1024 * 1024 = 536870912 bytes, which still fits in an int before widening to long.
        return store.getLong2("MAX_CACHE_BYTE", 512 * 1024 * 1024);
    }

    /**
     * A new array is built on each call, so callers may modify it without affecting others.
     */
    public static int[] getDelayOptions() {
        return new int[]{1, 5, 10};
    }

    public static boolean shouldShowUsageAccessGuide() {
        return store.getBoolean2("k_nsag", true);
    }

    public static boolean isNotificationFirstEnterShown() {
        return store.getBoolean2("k_nsfesa", true);
    }

    public static void markNotificationFirstEnterDone() {
        store.putBoolean2("k_nsfesa", false);
    }

    public static boolean isNotificationSettingsTipShown() {
        return store.getBoolean2("k_nsstt", true);
    }

    public static void dismissNotificationSettingsTip() {
        store.putBoolean2("k_nsstt", false);
    }

    public static boolean isFrmpEnabled() {
        return store.getBoolean2("k_frmp", true);
    }

    public static void disableFrmp() {
        store.putBoolean2("k_frmp", false);
    }

    public static boolean shouldShowFloatWindowGuidance() {
        return store.getBoolean2("k_nsgfwg", true);
    }

    public static void setFloatWindowGuidanceShown() {
        store.putBoolean2("k_nsgfwg", false);
    }



}
