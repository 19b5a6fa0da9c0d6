/*
 * Persists install-attribution data for the app in one private SharedPreferences file, through a
 * single process-wide instance. Two first-write-wins inputs arrive separately: setInstallReferrer
 * stores the install referrer and setDeeplinkContent stores the deep link result, and each ignores
 * later calls. Once both are present, getInstallInfo snapshots them together with the install
 * time, the init parameters and the Android ID into a fixed set of keys and flags that snapshot as
 * existing. From then on it rebuilds InstallInfo from the snapshot. The same file also tracks a
 * deep-link retry counter, the last status report time and the two most recent context report
 * times, and clearAll wipes all of it.
 */
package com.alvarex.iplclient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.utils.Flag;
import com.alvarex.iplclient.utils.PackageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 存储安装信息（install info）
 * Class for store and read installing information.
 * */
public class IPLPrefStorage {
    private final static String TAG = "IPLPrefStorage";

    // Context for storing data
    private Context context;

    private SharedPreferences sharedPreferences;
    /**
     * Volatile so the double-checked locking in getInstallInfo's singleton accessor never hands
     * out a partly built instance.
     */
    private static volatile IPLPrefStorage sInstance;

    private static final String IPL_PREF_STORAGE = "IPLPrefStorage";

    //安装时间
    private static final String INSTALL_TIME_MILLIS = "installTimeMillis";
    //初次激活时间
    private static final String FIRST_ACTIVE_TIME_MILLIS = "firstActiveTimeMillis";
    //签名
    private static final String SIGN = "sign";
    //lc
    private static final String LC = "lc";
    //referrer
    private static final String REFERRER = "referrer";
    //deep link
    private static final String DEEP_LINK = "deepLink";
    //deep link重出次数
    private static final String DEEPLINK_RETRY_COUNT = "deeplinkRetryCount";
    //deep link拉取时间
    private static final String DEEP_LINK_FETCHED_TIME = "deepLinkFetchedTime";
    //android id
    private static final String ANDROID_ID = "androidId";
    //安装信息是否存在
    private static final String INSTALL_INFO_EXIST = "installInfoExist";

    //StatusReporting
    public static final String CONTENT_REPORT_TIME = "contentReportTime";
    /**
     * Holds the wall-clock millis of the last setLastStatusReportTime call and reads as 0 until
     * the first call.
     */
    private static final String LAST_STATUS_REPORT_TIME ="last_st_rep_time";

    // Preference data
    // install referrer exists、receive time、from install to now、install referrer content
    private static final String INSTALL_REFERRER_EXISTS = "INSTALL_REFERRER_EXISTS";
    /**
     * Keys for the referrer written by setInstallReferrer and for the deep link written by
     * setDeeplinkContent; both are later copied into the install-info snapshot.
     */
    private static final String RECEIVED_TIME = "RECEIVED_TIME";
    private static final String INSTALL_TO_NOW = "INSTALL_TO_NOW";
    private static final String REFERRER_CONTENT = "REFERRER_CONTENT";
    private static final String DEEPLINK_CONTENT = "deeplinkContent";
    private static final String DEEPLINK_CONFIRMED_TIME = "deeplinkConfirmedTime";

    /**
     * The context given on the first call is kept for the life of the process, and contexts passed
     * on later calls are ignored.
     */
    public static IPLPrefStorage getInstance(Context context) {
        if (sInstance == null)
            synchronized (IPLPrefStorage.class) {
                if (sInstance == null) {
                    sInstance = new IPLPrefStorage(context);
                }
            }
        return sInstance;
    }

    private IPLPrefStorage(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(IPL_PREF_STORAGE, context.MODE_PRIVATE);
    }

    /**
     * 得到安装信息
     * Get Install Information.
     * */
    public InstallInfo getInstallInfo(IPLLib.InitParameter parameter) {
        InstallInfo installInfo = null;

        // The snapshot flag is only set by generateInstallInfo, so these keys are read only after
        // a complete snapshot exists; a missing retry count reads as 3 here.
        if (isInstallInfoExist()) {
            installInfo = new InstallInfo();
            // Install time
            installInfo.setInstallTimeMillis(
                    sharedPreferences.getLong(INSTALL_TIME_MILLIS, 0));
            // First active time

            installInfo.setFirstActiveTimeMillis(sharedPreferences.getLong(FIRST_ACTIVE_TIME_MILLIS, 0));
            // APP signature
            installInfo.setSign(sharedPreferences.getString(SIGN, null));
            // language and country code of user
            installInfo.setLc(sharedPreferences.getString(LC, null));
            // Get referrer information
            installInfo.setReferrer(sharedPreferences.getString(REFERRER_CONTENT, null));
            installInfo.setDeepLink(sharedPreferences.getString(DEEPLINK_CONTENT, ""));
            installInfo.setDeepLinkRetry(sharedPreferences.getInt(DEEPLINK_RETRY_COUNT, 3));
            installInfo.setDeepLinkFetchedTime(sharedPreferences.getLong(DEEP_LINK_FETCHED_TIME, 0));
            installInfo.setAndroidId(sharedPreferences.getString(ANDROID_ID, null));
        } else {
            // Returns null until both the deep link and the referrer have been recorded. apply()
            // updates the in-memory preferences at once, so the recursive call sees the new flag
            // and takes the branch above, recursing only one level.
            if (isDeepLinkConfirmed() && isInstallReferrerExists()) {
                generateInstallInfo(parameter);
                installInfo = getInstallInfo(parameter);
            }
        }

        return installInfo;
    }

    /**
     * Synchronized and rechecking the flag, so concurrent first calls write the snapshot only
     * once. Later changes to the referrer or deep link keys do not alter an existing snapshot.
     */
    private synchronized void generateInstallInfo(IPLLib.InitParameter parameter) {
        if (!isInstallInfoExist()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Install time
            editor.putLong(INSTALL_TIME_MILLIS,
                    PackageUtils.firstInstallTime(context));
            // First active time(从api中传递)
            editor.putLong(FIRST_ACTIVE_TIME_MILLIS, parameter.firstActiveTime);
            // APP signature
            editor.putString(SIGN, parameter.signature);
            // language and country code of user
            editor.putString(LC, parameter.lc);
            // Get referrer information
            editor.putString(REFERRER, sharedPreferences.getString(REFERRER_CONTENT, null));
            editor.putString(DEEP_LINK, getDeeplinkContent());
            editor.putInt(DEEPLINK_RETRY_COUNT, getDeeplinkRetried());
            // The fetched time is taken from when setDeeplinkContent first stored a value, or 0 if
            // none was stored.
            editor.putLong(DEEP_LINK_FETCHED_TIME, sharedPreferences.getLong(DEEPLINK_CONFIRMED_TIME, 0));

            editor.putString(ANDROID_ID, PackageUtils.getAndroidId(context));

            // The flag goes in the same editor batch as the data, so it never becomes true without
            // the values beside it.
            editor.putBoolean(INSTALL_INFO_EXIST, true);

            editor.apply();
        }
    }

    public synchronized boolean isInstallReferrerExists() {
        return sharedPreferences.getBoolean(INSTALL_REFERRER_EXISTS, false);
    }

    public boolean isInstallInfoExist() {
        return sharedPreferences.getBoolean(INSTALL_INFO_EXIST, false);
    }

    /**
     * 获取referrer信息
     * Get referrer message of app installation */
    public InstallReferrer getInstallReferrer() {

        InstallReferrer installReferrer = null;
        // Returns null until setInstallReferrer has run once; missing times read as 0.
        if (isInstallReferrerExists()) {
            long receivedTimeMillis = sharedPreferences.getLong(RECEIVED_TIME, 0);
            long fromInstallToNowTimeMillis = sharedPreferences.getLong(INSTALL_TO_NOW, 0);
            String referrer = sharedPreferences.getString(REFERRER_CONTENT, null);
            installReferrer = new InstallReferrer(receivedTimeMillis, fromInstallToNowTimeMillis, referrer);
        }

        return installReferrer;
    }

    /**
     * 生成referrer对象
     * Create referrer message of app installation */
    public InstallReferrer generateInstallReferrer(String referrer) {
        long receivedTimeMillis = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();
        // Stays -1 if the package lookup fails, so the difference becomes now + 1; for example,
        // now = 5000 gives 5001.
        long firstInstallTime = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        long fromInstallToNowTimeMillis = receivedTimeMillis - firstInstallTime;
        InstallReferrer installReferrer = new InstallReferrer(receivedTimeMillis, fromInstallToNowTimeMillis, referrer);
        return installReferrer;
    }

    /**
     * @see #increaseDeeplinkRetried()
     * */
    public int getDeeplinkRetried(){
        if(Flag.DEBUG_LOG)
        Log.i(TAG,  sharedPreferences.getInt(DEEPLINK_RETRY_COUNT,0) + " retried");
        // Returns 0 when no retry has been counted yet.
        return sharedPreferences.getInt(DEEPLINK_RETRY_COUNT,0);
    }
    /**
     * Increase the deep link retry count by one.
     *  增加重出记录（自增1）
     */
    public synchronized void increaseDeeplinkRetried(){
        // Synchronized so that two threads cannot read the same count and both write count + 1,
        // losing an increment.
        int count=sharedPreferences.getInt(DEEPLINK_RETRY_COUNT,0);
        sharedPreferences.edit().putInt(DEEPLINK_RETRY_COUNT,count+1).apply();
    }

    public boolean isDeepLinkConfirmed() {
        // Any stored string, including an empty one, counts as confirmed; only an absent key means
        // unconfirmed.
        return getDeeplinkContent() != null;
    }

    /**
     * 设置referrer信息。（只允许首次设置）
     * Set referrer message of app installation */
    public synchronized void setInstallReferrer(InstallReferrer installReferrer) {

        // First write wins: once the flag is set, later referrers are dropped until clearAll.
        if (isInstallReferrerExists()) {
            if (Flag.DEBUG_LOG) Log.i(TAG, "data exists!");

            return;
        }
        if(Flag.DEBUG_LOG) Log.i(TAG, "data confirmed!value is " + (installReferrer.getReferrer() == null ? "null" : installReferrer.getReferrer()));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(INSTALL_REFERRER_EXISTS, true);
        editor.putLong(RECEIVED_TIME, installReferrer.getReceivedTimeMillis());
        editor.putLong(INSTALL_TO_NOW, installReferrer.getFromInstallToNowTimeMillis());
        editor.putString(REFERRER_CONTENT, installReferrer.getReferrer());
        editor.apply();
    }

    public String getDeeplinkContent() {
        return sharedPreferences.getString(DEEPLINK_CONTENT,null);
    }

    /**
     * 只允许首次保存deeplink结果
     * @see #increaseDeeplinkRetried()
     *
     * */
    public synchronized void setDeeplinkContent(String value) {
        // Passing null removes the content key, so the deep link stays unconfirmed and a later
        // call can still store a value, while the confirmed time is still overwritten.
        if(!isDeepLinkConfirmed()){
            if(Flag.DEBUG_LOG)Log.i(TAG,"deeplink confirmed!value is "+(value==null?"null":value));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DEEPLINK_CONTENT,value);
            editor.putLong(DEEPLINK_CONFIRMED_TIME,System.currentTimeMillis());
            editor.apply();
        }
    }

    // record time when report

    public long[] getLastTwoContextReportTimeMillis() {
        Set<String> times = sharedPreferences.getStringSet(CONTENT_REPORT_TIME, null);
        long[] result;
        // Yields at most two values, in no set order, since saveContextReportTimeMillis never
        // keeps more; each entry is parsed back from its decimal string.
        if (times == null) {
            result = new long[0];
        } else {
            result = new long[times.size()];
            int i = 0;
            for (String time : times) {
                result[i] = Long.valueOf(time);
                i++;
            }
        }
        return result;
    }

    public long getLastStatusReportTime(){
        return sharedPreferences.getLong(LAST_STATUS_REPORT_TIME,0);
    }

    /**
     * Stamps the current time, replacing any earlier value.
     */
    public void setLastStatusReportTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_STATUS_REPORT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Keeps only the two newest times. Stored {100, 200} plus 300 drops the smallest, 100, leaving
     * {200, 300}; stored {100} plus 300 keeps both. A time equal to a stored one collapses in the
     * set.
     */
    public synchronized void saveContextReportTimeMillis(long timeMillis) {
        long[] times = getLastTwoContextReportTimeMillis();
        //多线程调用时，使用synchronized保护。
        //Use synchronize in multithreading scenario.
        Set<String> newTime = new HashSet();
        //读出原有数据。
        //Read current data.
        if (times.length == 0)
            newTime.add(String.valueOf(timeMillis));
        else {
            long t = Long.MAX_VALUE;
            for (long i : times) {
                newTime.add(Long.toString(i));
                t = t > i ? i : t;
            }
            // With one stored time nothing is removed, so the set grows from one entry to two.
            if (times.length > 1) newTime.remove(Long.toString(t));
            newTime.add(Long.toString(timeMillis));
            //保留最近两次数据
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(CONTENT_REPORT_TIME, newTime);
        editor.apply();

    }

    /**
     * Clear all data
     * This method will clear all data regardless of whether the data has been cleared.
     * @return whether it is successful.
     */
    public boolean clearAll() {
        // Uses commit rather than apply so the result reports whether the write succeeded.
        // Clearing the existence flags lets the first-write-only setters accept new values again.
        return sharedPreferences.edit().clear().commit();
    }
}
