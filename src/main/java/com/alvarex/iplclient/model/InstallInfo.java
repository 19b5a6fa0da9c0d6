/*
 * Plain data holder that IPLPrefStorage.getInstallInfo fills from its stored snapshot: install and
 * first-active times, signature, lc, referrer, deep link, retry count, fetch time and Android ID.
 * The advertising ID field is not filled by the storage class, and getPkgInstaller asks the
 * package manager at call time instead of reading a stored value.
 */
package com.alvarex.iplclient.model;

import android.content.Context;

import com.alvarex.iplclient.utils.PackageUtils;

/**
 * 整理安装信息
 * Class for organize information about installing app
 */
public class InstallInfo {
    /**
     * App install time stamp.
     */
    private long installTimeMillis;

    /**
     * First active time, from API.
     */
    private long firstActiveTimeMillis;

    /**
     * Signature of application
     */
    private String sign;

    /**
     * Language and country code.(from API)
     */
    private String lc;

    /**
     * Referrer information.
     */
    private String referrer;

    /**
     * Deep link information.
     */
    private String deepLink;

    /**
     * fetch deeplink status
     */
    private int deepLinkRetry;

    /**
     * @return the time when deep link is fetched.
     */
    public long getDeepLinkFetchedTime() {
        return deepLinkFetchedTime;
    }

    public void setDeepLinkFetchedTime(long deepLinkFetchedTime) {
        this.deepLinkFetchedTime = deepLinkFetchedTime;
    }

    /**
     * Copied from the time the deep link result was first stored, or 0 if none was.
     */
    private long deepLinkFetchedTime;

    /**
     * Loaded from the stored retry counter, and 3 when that key is absent.
     */
    public int getDeepLinkRetry() {
        return deepLinkRetry;
    }

    public void setDeepLinkRetry(int deepLinkRetry) {
        this.deepLinkRetry = deepLinkRetry;
    }

    /**
     * ANDROID_ID
     */
    private String androidId;

    /**
     * Stays null unless a caller sets it.
     */
    private String googleAdvertisingId;

    public String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    /**
     * 用户来源类型
     * User source type.
     */

    enum UserType {Facebook,NetUnion,Exchange,Organic};

    public void setGoogleAdvertisingId(String googleAdvertisingId) {
        this.googleAdvertisingId = googleAdvertisingId;
    }

    /**
     * Taken from PackageUtils.firstInstallTime when the snapshot was generated.
     */
    public long getInstallTimeMillis() {
        return installTimeMillis;
    }

    public void setInstallTimeMillis(long installTimeMillis) {
        this.installTimeMillis = installTimeMillis;
    }

    /**
     * Comes from the init parameter passed to the first successful getInstallInfo call.
     */
    public long getFirstActiveTimeMillis() {
        return firstActiveTimeMillis;
    }

    public void setFirstActiveTimeMillis(long firstActiveTimeMillis) {
        this.firstActiveTimeMillis = firstActiveTimeMillis;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLc() {
        return lc;
    }

    public void setLc(String lc) {
        this.lc = lc;
    }

    /**
     * Holds the raw referrer string recorded by setInstallReferrer, and may be null.
     */
    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }



    /**
     * Returns an empty string instead of null when no installer package name is reported.
     */
    public String getPkgInstaller(Context context){
        String s = PackageUtils.getInstallerPackageName(context, context.getPackageName());
        return s==null ? "" : s;
    }

}
