/*
 * Static typed settings over one SharedPreferences file, "sp_durecorder", reached through a single
 * PreferenceStore built in init. Every other method goes through that shared store, so init must
 * run first; until then store is null and any call throws a NullPointerException. Each setting is
 * a key with a default supplied at read time, and writes go through the store's apply. Several
 * one-shot flags default to true and are set to false once their step is done. The
 * keyboard-enabled package list is kept as one colon-separated string that is parsed again on each
 * read.
 */
package com.briromex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppSettings {

    /**
     * Shared by all methods; null until init runs, and replaced on every init call.
     */
    private static PreferenceStore store;


    /**
     * The preferences file is opened lazily, from the application context, on the first store
     * access. The install time is written only when no value exists yet, so calling init again
     * keeps the first recorded time.
     */
    public static void init(final Context context) {
        store = new PreferenceStore() {
            @Override
            protected SharedPreferences createPrefs() {
                return context.getApplicationContext().getSharedPreferences("sp_durecorder", 0);
            }
        };

        // -1 marks a time that has never been recorded.
        final long time = store.getLong("FIRST_INSTALL_TIME_MILLIS", -1);
        if(time < 0) {
            store.putLong("FIRST_INSTALL_TIME_MILLIS", System.currentTimeMillis());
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

    /**
     * Generic flags default to false; this class only ever sets them to true.
     */
    public static boolean isFlagSet(String flagName) {
        return store.getBoolean(flagName, false);
    }

    public static void setFlagTrue(String flagName) {
        store.putBoolean(flagName, true);
    }

    public static boolean isUserExperienceProgramDisabled() {
        return store.getBoolean("k_uepd", false);
    }

    public static void setUserExperienceProgramDisabled(boolean checked) {
        store.putBoolean("k_uepd", checked);
    }

    public static boolean isOpenShakeFunction() {
        return store.getBoolean("OpenShakeFunction", true);
    }

    public static void setOpenShakeFunction(boolean openShakeFunction) {
        store.putBoolean("OpenShakeFunction", openShakeFunction);
    }

    /**
     * Default 0.5 when unset; the stored value is returned without range checks.
     */
    public static float getShakeToStopSensitivity() {
        return store.getFloat("shakeToStopSensitivityValue", 0.5f);
    }

    public static void setShakeToStopSensitivity(float sensitivity) {
        store.putFloat("shakeToStopSensitivityValue", sensitivity);
    }

    public static void setSavedCapturedFilePath(String filePath) {
        store.putString("saveCapturedFilePath", filePath);
    }

    /**
     * Null when no path has been saved.
     */
    public static String getSavedCapturedFilePath() {
        return store.getString("saveCapturedFilePath", null);
    }

    public static void setCaptureInterruptedTimeMillis(long value) {
        store.putLong("CaptureInterruptedTimeMillis", value);
    }

    public static long getCaptureInterruptedTimeMillis() {
        return store.getLong("CaptureInterruptedTimeMillis", 0);
    }

    /**
     * -1 if init has not yet recorded a time.
     */
    public static long getFirstInstallTimeMillis() {
        return store.getLong("FIRST_INSTALL_TIME_MILLIS", -1);
    }

    public static void setHideFloatingWindowWhenScreenRec(boolean checked) {
        store.putBoolean("HideFloatingWindowWhenScreenRec", checked);
    }

    public static boolean isHideFloatingWindowWhenScreenRec() {
        return store.getBoolean("HideFloatingWindowWhenScreenRec", false);
    }

    public static void setCloseFloatWindowOnScreenRecFinish(boolean checked) {
        store.putBoolean("CloseFloatWindowOnScreenRecFinish", checked);
    }

    public static boolean isCloseFloatWindowOnScreenRecFinish() {
        return store.getBoolean("CloseFloatWindowOnScreenRecFinish", false);
    }

    public static void setScreenRecTimeLimit(long millis) {
        store.putLong("screen_rec_time_limit", millis);
    }

    public static long getScreenRecTimeLimit() {
        // Default is 30 seconds, i.e. 30000 ms.
        return store.getLong("screen_rec_time_limit", TimeUnit.SECONDS.toMillis(30));
    }

    public static void setScreenRecFps(int fps) {
        store.putInt("screen_rec_fps", fps);
    }

    public static int getScreenRecFps() {
        return store.getInt("screen_rec_fps", 10);
    }

    public static void setScreenRecResolution(int res) {
        store.putInt("screen_rec_resolution", res);
    }

    public static int getScreenRecResolution() {
        return store.getInt("screen_rec_resolution", 480);
    }

    public static void setAppLanguage(String language) {
        store.putString("sp_app_language", language);
    }

    public static String getAppLanguage(String defLanguage) {
        return store.getString("sp_app_language", defLanguage);
    }


    public static void setKeySignTag(String tag) {
        store.putString("key_sign_tag", tag);
    }

    public static String getKeySignTag() {
        return store.getString("key_sign_tag", null);
    }

    public static void setSavedReferrer(String referrer) {
        store.putString("saved_referrer", referrer);
    }

    public static String getSavedReferrer() {
        return store.getString("saved_referrer", null);
    }

    public static void setLastReportTime(long millis) {
        store.putLong("last_report_time", millis);
    }

    public static long getLastReportTime() {
        return store.getLong("last_report_time", 0);
    }

    /**
     * Reads and then clears the flag, so only the first call after the file is created returns
     * true and every later call returns false.
     */
    public static boolean consumeTrimViewFirstRun() {
        boolean isFirstTime = store.getBoolean("KEY_TRIM_VIEW_FIRST_RUN", true);
        store.putBoolean("KEY_TRIM_VIEW_FIRST_RUN", false);
        return isFirstTime;
    }

    public static boolean isTpcDone() {
        return store.getBoolean("k_tpc", false);
    }

    public static void markTpcDone() {
        store.putBoolean("k_tpc", true);
    }

    public static boolean isTrimmedMode() {
        return false;
    }

    public static void setBuvc(int buvc) {
        store.putInt("k_buvc", buvc);
    }

    public static void setRgdt(int rgdt) {
        store.putInt("k_rgdt", rgdt);
    }

    public static int getRgdt() {
        return store.getInt("k_rgdt", 0);
    }

    public static void setLastRgdt(long time) {
        store.putLong("k_lrgdt", time);
    }

    public static long getLastRgdt() {
        return store.getLong("k_lrgdt", 0);
    }

    public static void setArl(int arl) {
        store.putInt("k_arl", arl);
    }

    public static int getArl() {
        return store.getInt("k_arl", 1);
    }

    /**
     * Changes whenever the storage location changes, so the caches know to look up their
     * directories again.
     */
    public static int getStorageVersion() {
        // Returns the same k_arl value written by setArl, so the default version is 1.
        return getArl();
    }

    /**
     * The remaining entries are joined again with a leading ':', so the stored value keeps its
     * format. Empty segments left in older values are dropped by getKeyboardEnabledPackages.
     */
    public static void removeKeyboardEnabledPackage(String packageName) {
        List<String> packages = getKeyboardEnabledPackages();
        // List.remove drops only the first match; addKeyboardEnabledPackage never stores
        // duplicates. Example: ":a:b" minus "a" is stored as ":b", and removing the last entry
        // leaves ":", which reads back as an empty list.
        if (packages.remove(packageName)) {
            store.putString("keyboard_enabled_pkg", ":" + TextUtils.join(":", packages));
        }
    }

    public static boolean isKeyboardEnabledPackage(String packageName) {
        return getKeyboardEnabledPackages().contains(packageName);
    }

    /**
     * The first add to an empty value gives ":a", a second gives ":a:b"; an already listed package
     * leaves the value unchanged.
     */
    public static void addKeyboardEnabledPackage(String packageName) {
        String packages = store.getString("keyboard_enabled_pkg", "");
        if (!isKeyboardEnabledPackage(packageName)) {
            packages = packages + ":" + packageName;
            store.putString("keyboard_enabled_pkg", packages);
        }
    }

    public static boolean hasKeyboardEnabledPackages() {
        return getKeyboardEnabledPackages().size() > 0;
    }

    public static List<String> getKeyboardEnabledPackages() {
        String packages = store.getString("keyboard_enabled_pkg", "");
        // Splitting ":a:b" yields "", "a", "b", and an empty stored value yields one empty
        // segment, so the empty-string filter is what keeps blanks out of the list.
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
     * True until markKeyboardPackagesInitialized writes false.
     */
    public static boolean needsKeyboardPackagesInit() {
        return store.getBoolean("init_keyboard_enabled_pkg", true);
    }

    public static void markKeyboardPackagesInitialized() {
        store.putBoolean("init_keyboard_enabled_pkg", false);
    }

    public static boolean isNotificationPageEnabled() {
        return store.getBoolean("nskpg", true);
    }

    public static void disableNotificationPage() {
        store.putBoolean("nskpg", false);
    }

    public static long getMaxCacheBytes() {
        // The default, 512 * 1024 * 1024 = 536870912, is computed as an int, which still fits, and
        // then widened to long.
        return store.getLong("MAX_CACHE_BYTE", 512 * 1024 * 1024);
    }

    public static int[] getDelayOptions() {
        // A new array on each call, so a caller that changes it does not affect later callers.
        return new int[]{1, 5, 10};
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean shouldShowUsageAccessGuide() {
        return store.getBoolean("k_nsag", true);
    }

    /**
     * True means the step is still pending: the default is true and markNotificationFirstEnterDone
     * sets false.
     */
    public static boolean isNotificationFirstEnterShown() {
        return store.getBoolean("k_nsfesa", true);
    }

    public static void markNotificationFirstEnterDone() {
        store.putBoolean("k_nsfesa", false);
    }

    /**
     * Same pattern: true until dismissNotificationSettingsTip writes false.
     */
    public static boolean isNotificationSettingsTipShown() {
        return store.getBoolean("k_nsstt", true);
    }

    public static void dismissNotificationSettingsTip() {
        store.putBoolean("k_nsstt", false);
    }

    public static boolean isFrmpEnabled() {
        return store.getBoolean("k_frmp", true);
    }

    public static void disableFrmp() {
        store.putBoolean("k_frmp", false);
    }

    /**
     * True until setFloatWindowGuidanceShown writes false.
     */
    public static boolean shouldShowFloatWindowGuidance() {
        return store.getBoolean("k_nsgfwg", true);
    }

    public static void setFloatWindowGuidanceShown() {
        store.putBoolean("k_nsgfwg", false);
    }



}
