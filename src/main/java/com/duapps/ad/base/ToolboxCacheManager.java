/*
 * Fetches ad lists from a configurable ad server and records the results in local caches, stores
 * and stats. Public load methods choose a path, sType, page size and level, then hand off to one
 * of three private wall routines, or run the trigger and Inmobi requests themselves. Each request
 * calls listener.onStart and checks the network on the caller's thread, then builds an encoded
 * query on a background executor and sends it through HttpRequester. For the wall routines, a 200
 * response with a "datas" object is written to AdCacheDb, AdConfig and NativeAdStore before the
 * listener gets onLoaded. Outcomes after the network check go to StatsReporter with an elapsed
 * time, and the singleton's one application context and the four static URLs are shared by every
 * request.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.briromex.base.thread.BackgroundExecutor;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdListResponse;
import com.duapps.ad.error.NoNetwork;
import com.duapps.ad.error.ParseError;
import com.duapps.ad.error.RequestFailed;
import com.duapps.ad.error.UrlError;
import com.duapps.ad.inmobi.InmobiNativeAd;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.util.config.ConfigStore;
import com.duapps.ad.stats.DuAdCacheProvider;
import com.duapps.ad.stats.StatsReporter;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxCacheManager {

    /**
     * Created lazily by getInstance under the class lock and never reset, so the first context
     * passed in is the one kept for the life of the process.
     */
    private static ToolboxCacheManager instance;
    /**
     * Base for the native, high, sized native and offerwall requests; it changes only through
     * setServerUrl, so a later call affects the next URL built, not one already built.
     */
    private static String nativeWallUrl;
    /**
     * Used both as the Inmobi request base and, with the sid appended, as the rate-limit key given
     * to AdConfig.canRequest and AdConfig.markRequested.
     */
    private static String nativeAdsUrl;
    private static String onlineWallUrl;
    private static String triggerUrl;
    /**
     * Application context from getInstance; it is read from background threads and HTTP callbacks
     * for device info, resources, the content resolver and the stores.
     */
    private Context context;

    static {
        // The ad server's address is a setting: the "duapps.ad.server" system property, else this
        // machine, where a local stand-in serves; setServerUrl changes it at run time.
        setServerUrl(System.getProperty("duapps.ad.server", "http://127.0.0.1:8091"));
    }

    /**
     * Points the four request URLs at the ad server with this base, e.g. "http://127.0.0.1:8091".
     * Each URL ends in "?", since the encoded query is appended to it directly.
     */
    public static void setServerUrl(String baseUrl) {
        nativeWallUrl = baseUrl + "/wall?";
        nativeAdsUrl = baseUrl + "/native?";
        onlineWallUrl = baseUrl + "/online?";
        triggerUrl = baseUrl + "/trigger?";
    }

    /**
     * Private so instances come only from getInstance; the cache purge therefore runs once, when
     * the singleton is first built.
     */
    private ToolboxCacheManager(Context context) {
        this.context = context;
        // Runs on the calling thread while getInstance holds its lock, so the content-resolver
        // delete delays the first caller.
        purgeExpiredCache(context);
    }

    /**
     * Synchronized so two threads racing on the first call do not build two instances and purge
     * twice. Keeping the application context means the singleton does not hold the caller's
     * Activity or Service; contexts passed on later calls are ignored.
     */
    public static synchronized ToolboxCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToolboxCacheManager(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Loads one page of the online wall with a fixed page size of 20 and the caller's aSize.
     * Without a network, error 1000 is delivered synchronously and nothing is reported to stats.
     */
    private void requestWall(final int sid, final String sType, final int pn, String url, String prefix,
                             final AdLoadListener<AdListResponse> listener, final int aSize) {
        listener.onStart();
        // The device id and display metrics are read on the caller's thread, before the background
        // task, and captured by it.
        final String deviceId = DeviceInfo.getDeviceId(context);
        final DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        // Example: prefix "online_", device "abc", sType "online", sid 5, pn 2 gives
        // "online_abc_online_5_2"; the same arguments always hit the same cache row.
        final String cacheKey = prefix + deviceId + "_" + sType + "_" + sid + "_" + pn;
        if (!DensityUtils.isNetworkAvailable(context)) {
            listener.onError(1000, NoNetwork.message());
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // elapsedRealtime is monotonic, so wall-clock changes during the request do
                    // not skew the durations sent to stats.
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        // The list from RequestParams.build carries the shared parameters; the
                        // lines below append this request's own.
                        List params = RequestParams.build(context, deviceId, true);
                        //是否有googleplay
                        String hasPlayStr = DensityUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0";
                        params.add(new BasicNameValuePair("play", hasPlayStr));
                        // Height comes first: a 1920 by 1080 portrait screen sends "1920*1080".
                        params.add(new BasicNameValuePair("res", String.valueOf(mDisplayMetrics.heightPixels) + "*" + String.valueOf(mDisplayMetrics.widthPixels)));
                        params.add(new BasicNameValuePair("ps", String.valueOf(20)));
                        params.add(new BasicNameValuePair("pn", String.valueOf(pn)));
                        params.add(new BasicNameValuePair("sid", String.valueOf(sid)));
                        params.add(new BasicNameValuePair("sType", sType));
                        params.add(new BasicNameValuePair("aSize", String.valueOf(aSize)));
                        final String ua = AdUserAgent.userAgent;
                        params.add(new BasicNameValuePair("ua", ua));
                        // Joins the pairs as name=value&name=value with UTF-8 percent-encoding; it
                        // is appended straight after the "?" that ends the base URL.
                        String paramsStr = URLEncodedUtils.format(params, "UTF-8");
                        final URL requestUrl = new URL(url + paramsStr);
                        ToolboxLog.logDebug("ToolboxCacheManager", "getOnlineWall sType :" + sType + ", Url ->" + requestUrl.toString());
                        // The last argument is the timestamp saved for this sid from the previous
                        // successful response, and 0 if none is stored.
                        HttpRequester.request(requestUrl, new HttpRequester.HttpCallback() {
                            @Override
                            public void onResponse(int responseCode, HttpRequester.HttpResponse response) {
                                try {
                                    // For a non-200 code or a null response only stats are
                                    // reported below; this branch gives the listener neither
                                    // onLoaded nor onError.
                                    if (responseCode == HttpURLConnection.HTTP_OK && response != null) {
                                        JSONObject json = response.json;
                                        // getJSONObject throws JSONException when "datas" is
                                        // missing or not an object, which happens before anything
                                        // is cached and ends in error 2000.
                                        JSONObject adListJson = json.getJSONObject("datas");
                                        ToolboxLog.logInfo("ToolboxCacheManager", "getOnlineWall sType :" + sType + ", response ->" + json.toString());
                                        AdCacheDb cacheDb = AdCacheDb.getInstance(context);
                                        // The whole response, not only "datas", is stored under
                                        // the cache key with the current wall-clock time,
                                        // overwriting the fields of any entry already there.
                                        AdCacheDb.CacheEntry entry = cacheDb.getEntry(cacheKey);
                                        entry.data = response.json.toString();
                                        entry.time = System.currentTimeMillis();
                                        entry.key = cacheKey;
                                        cacheDb.saveEntry(entry);
                                        // Built with entry.time so the ad list carries the same
                                        // time as its cache row.
                                        AdListResponse adListResult = new AdListResponse(deviceId, sid, sType, adListJson,
                                                entry.time);
                                        // Configs and ads are saved before onLoaded, so a listener
                                        // reading the stores sees the new page; the timestamp is
                                        // saved only after the listener returns.
                                        AdConfig.saveConfigs(context, adListResult.configs);
                                        NativeAdStore.getInstance(context).saveAds(adListResult.ads);
                                        listener.onLoaded(responseCode, adListResult);
                                        final long cacheDuration = response.timestamp;
                                        AdConfig.saveTimestamp(context, sid, cacheDuration);
                                    }
                                    // Reached for every response that parses without exception,
                                    // including non-200 codes, which are reported as they came.
                                    StatsReporter.reportOnlineWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                } catch (JSONException e) {
                                    ToolboxLog.logDebugWithError("ToolboxCacheManager", "getOnlineWall sType :" + sType + ",parse JsonException :", e);
                                    listener.onError(2000, ParseError.message());
                                    // -101 stands in the response-code slot of the stats to mark a
                                    // parse failure.
                                    StatsReporter.reportOnlineWall(context, sid, -101, SystemClock.elapsedRealtime() - startTime);
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorMsg) {
                                ToolboxLog.logDebug("ToolboxCacheManager", "getOnlineWall sType :" + sType + ", parse failed: " + errorMsg);
                                listener.onError(2001, RequestFailed.message());
                                long duration = SystemClock.elapsedRealtime() - startTime;
                                // A 204 still counts in reportOnlineWall but is left out of the
                                // error report, which is labelled "ol".
                                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                                    StatsReporter.reportRequestError("ol", responseCode, context, sid, duration, sType, deviceId, errorMsg);
                                }
                                StatsReporter.reportOnlineWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                            }
                        }, AdConfig.getTimestamp(context, sid));
                    } catch (MalformedURLException e) {
                        ToolboxLog.logDebugWithError("ToolboxCacheManager", "getWall sType :" + sType + ", parse exception.", e);
                        listener.onError(3001, UrlError.message());
                        // -102 marks a URL that could not be built, in place of an HTTP code.
                        StatsReporter.reportOnlineWall(context, sid, -102, SystemClock.elapsedRealtime() - startTime);
                    }
                }
            });
        }
    }


    /**
     * Loads one offerwall page with the caller's page size and a dllv level. Unlike requestWall it
     * sends a fixed image-size list, hands type-1 ads to the preloader, saves the whole list in
     * AdCacheDb and splits stats by level.
     */
    private void requestDownloadWall(final int sid, final String sType, final int pn, final String url, String prefix,
                                     final AdLoadListener<AdListResponse> listener, final String dlType, final int pageSize) {
        listener.onStart();
        final String deviceId = DeviceInfo.getDeviceId(context);
        final String cacheKey = prefix + deviceId + "_" + sType + "_" + sid + "_" + pn;
        if (!DensityUtils.isNetworkAvailable(context)) {
            listener.onError(1000, NoNetwork.message());
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        List params = RequestParams.build(context, deviceId, true);
                        //是否有googleplay
                        String hasPlayStr = DensityUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0";
                        params.add(new BasicNameValuePair("play", hasPlayStr));
                        // A fixed list of sizes is sent rather than this device's screen.
                        params.add(new BasicNameValuePair("res", "1080*460,244*244,170*170,108*108"));
                        params.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
                        params.add(new BasicNameValuePair("pn", String.valueOf(pn)));
                        params.add(new BasicNameValuePair("sid", String.valueOf(sid)));
                        params.add(new BasicNameValuePair("sType", sType));
                        // The level sent as "dllv" is also compared with "high" below to choose
                        // the stats call.
                        params.add(new BasicNameValuePair("dllv", dlType));
                        String paramsStr = URLEncodedUtils.format(params, "UTF-8");
                        final URL requestUrl = new URL(url + paramsStr);
                        ToolboxLog.logDebug("ToolboxCacheManager", "getWall sType :" + sType + ", dlType->" + dlType + ", Url ->" + requestUrl.toString());
                        HttpRequester.request(requestUrl, new HttpRequester.HttpCallback() {
                            @Override
                            public void onResponse(int responseCode, HttpRequester.HttpResponse response) {
                                try {
                                    if (responseCode == HttpURLConnection.HTTP_OK && response != null) {
                                        JSONObject json = response.json;
                                        JSONObject adListJson = json.getJSONObject("datas");
                                        ToolboxLog.logInfo("ToolboxCacheManager", "getWall sType :" + sType + ", dlType->" + dlType + ", response ->" + json.toString());
                                        AdCacheDb cacheDb = AdCacheDb.getInstance(context);
                                        AdCacheDb.CacheEntry entry = cacheDb.getEntry(cacheKey);
                                        entry.data = response.json.toString();
                                        entry.time = System.currentTimeMillis();
                                        entry.key = cacheKey;
                                        AdCacheDb.getInstance(context).saveEntry(entry);
                                        AdListResponse adListResult = new AdListResponse(deviceId, sid, sType, adListJson,
                                                entry.time);
                                        AdConfig.saveConfigs(context, adListResult.configs);
                                        NativeAdStore.getInstance(context).saveAds(adListResult.ads);
                                        // Reset runs on every successful page before the type-1
                                        // ads are collected, even when the page has none to
                                        // preload.
                                        WallPreloader.getInstance(context).reset();
                                        // ads of type 1 are handed to the preloader
                                        List<AdData> videoAds = new ArrayList<>();
                                        for (AdData ad : adListResult.ads) {
                                            if (ad.type == 1) {
                                                videoAds.add(ad);
                                            }
                                        }
                                        // preload is skipped for a page with no type-1 ads,
                                        // leaving the preloader in its reset state.
                                        if (videoAds.size() > 0) {
                                            WallPreloader.getInstance(context).preload(videoAds);
                                        }
                                        // The full list is saved after preloading starts and
                                        // before the listener is told.
                                        AdCacheDb.getInstance(context).saveAdList(adListResult);
                                        listener.onLoaded(responseCode, adListResult);
                                        final long cacheDuration = response.timestamp;
                                        AdConfig.saveTimestamp(context, sid, cacheDuration);
                                    }
                                    // dlType must be non-null here; any value other than "high" is
                                    // counted as a normal wall.
                                    if (dlType.equals("high")) {
                                        StatsReporter.reportHighWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                    } else {
                                        StatsReporter.reportNormalWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                    }
                                } catch (JSONException e) {
                                    ToolboxLog.logDebugWithError("ToolboxCacheManager", "getWall sType :" + sType + ", dlType->" + dlType + ",parse JsonException :", e);
                                    listener.onError(2000, ParseError.message());
                                    if (dlType.equals("high")) {
                                        StatsReporter.reportHighWall(context, sid, -101, SystemClock.elapsedRealtime() - startTime);
                                    } else {
                                        StatsReporter.reportNormalWall(context, sid, -101, SystemClock.elapsedRealtime() - startTime);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorMsg) {
                                ToolboxLog.logDebug("ToolboxCacheManager", "getWall sType :" + sType + ", dlType->" + dlType + ", parse failed: " + errorMsg);
                                // Unlike the other routines, a failure here sends no
                                // reportRequestError, only the per-level wall stat.
                                listener.onError(2001, RequestFailed.message());
                                if (dlType.equals("high")) {
                                    StatsReporter.reportHighWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                } else {
                                    StatsReporter.reportNormalWall(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                }
                            }
                        }, AdConfig.getTimestamp(context, sid));
                    } catch (MalformedURLException e) {
                        ToolboxLog.logDebugWithError("ToolboxCacheManager", "getWall sType :" + sType + ", dlType->" + dlType + ", parse exception.", e);
                        listener.onError(3001, UrlError.message());
                        if (dlType.equals("high")) {
                            StatsReporter.reportHighWall(context, sid, -102, SystemClock.elapsedRealtime() - startTime);
                        } else {
                            StatsReporter.reportNormalWall(context, sid, -102, SystemClock.elapsedRealtime() - startTime);
                        }
                    }
                }
            });
        }
    }


    /**
     * Shared by loadNativeAds, loadNativeAdsBySize and loadHighNativeAds. Beyond
     * requestDownloadWall's parameters it may send an adPkg, and from the response it stores the
     * server sid and an encoded "pe" config.
     */
    private void requestWallWithPackage(final int sid, final String sType, final int pn, final String url, String prefix,
                                        final AdLoadListener<AdListResponse> listener, final String dlType, final int pageSize, final String adPkg) {
        listener.onStart();
        final String deviceId = DeviceInfo.getDeviceId(context);
        final String cacheKey = prefix + deviceId + "_" + sType + "_" + sid + "_" + pn;
        if (!DensityUtils.isNetworkAvailable(context)) {
            listener.onError(1000, NoNetwork.message());
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        List params = RequestParams.build(context, deviceId, true);
                        //是否有googleplay
                        String hasPlayStr = DensityUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0";
                        params.add(new BasicNameValuePair("play", hasPlayStr));
                        params.add(new BasicNameValuePair("res", "1080*460,244*244,170*170,108*108"));
                        params.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
                        params.add(new BasicNameValuePair("pn", String.valueOf(pn)));
                        params.add(new BasicNameValuePair("sid", String.valueOf(sid)));
                        params.add(new BasicNameValuePair("sType", sType));
                        params.add(new BasicNameValuePair("dllv", dlType));
                        // TextUtils.isEmpty is true for null and "", so callers passing null send
                        // no adPkg parameter at all.
                        if (!TextUtils.isEmpty(adPkg)) {
                            params.add(new BasicNameValuePair("adPkg", adPkg));
                        }
                        String paramsStr = URLEncodedUtils.format(params, "UTF-8");
                        final URL requestUrl = new URL(url + paramsStr);
                        ToolboxLog.logDebug("ToolboxCacheManager", "getWall sType :" + dlType + "," + sType + ", Url ->" + requestUrl.toString());
                        HttpRequester.request(requestUrl, new HttpRequester.HttpCallback() {
                            @Override
                            public void onResponse(int responseCode, HttpRequester.HttpResponse response) {
                                try {
                                    if (responseCode == HttpURLConnection.HTTP_OK && response != null) {
                                        JSONObject json = response.json;
                                        JSONObject adListJson = json.getJSONObject("datas");
                                        ToolboxLog.logInfo("ToolboxCacheManager", "getWall sType :" + dlType + "," + sType + ", response ->" + json.toString());
                                        AdCacheDb cacheDb = AdCacheDb.getInstance(context);
                                        AdCacheDb.CacheEntry entry = cacheDb.getEntry(cacheKey);
                                        entry.data = response.json.toString();
                                        entry.time = System.currentTimeMillis();
                                        entry.key = cacheKey;
                                        cacheDb.saveEntry(entry);
                                        // The server's sid, read from the response, is only
                                        // passed to saveSid. AdListResponse, saveTimestamp and the
                                        // stats call after the block use the sid the caller
                                        // passed in.
                                        int serverSid = adListJson.optInt("sId");
                                        // optInt returns 0 when "sId" is absent or not a number,
                                        // so such a response leaves the stored sid as it was.
                                        if (serverSid > 0) {
                                            AdConfig.saveSid(context, serverSid);
                                        }
                                        // optString returns "" when "pe" is absent, which skips
                                        // the config step.
                                        String pe = adListJson.optString("pe");
                                        if (!TextUtils.isEmpty(pe)) {
                                            // Any failure while decoding or parsing is caught
                                            // here, so ConfigStore.save is not reached but the ad
                                            // list is still saved and delivered.
                                            try {
                                                String sourceStr = DensityUtils.decode(pe);
                                                JSONObject pesjson = new JSONObject(sourceStr);
                                                ConfigStore.save(context, pesjson);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        AdListResponse adListResult = new AdListResponse(deviceId, sid, sType, adListJson, entry.time);
                                        AdConfig.saveConfigs(context, adListResult.configs);
                                        NativeAdStore.getInstance(context).saveAds(adListResult.ads);
                                        AdCacheDb.getInstance(context).saveAdList(adListResult);
                                        listener.onLoaded(responseCode, adListResult);
                                        final long cacheDuration = response.timestamp;
                                        AdConfig.saveTimestamp(context, sid, cacheDuration);
                                    }
                                    // dlType goes with the stat so normal and high requests are
                                    // counted apart.
                                    StatsReporter.reportWall(context, dlType, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                } catch (JSONException e) {
                                    ToolboxLog.logDebugWithError("ToolboxCacheManager", "getWall sType :" + sType + ",parse JsonException :", e);
                                    listener.onError(2000, ParseError.message());
                                    StatsReporter.reportWall(context, dlType, sid, -101, SystemClock.elapsedRealtime() - startTime);
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorMsg) {
                                ToolboxLog.logDebug("ToolboxCacheManager", "getWall sType :" + sType + ", parse failed: " + errorMsg);
                                listener.onError(2001, RequestFailed.message());
                                long duration = SystemClock.elapsedRealtime() - startTime;
                                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                                    // Labelled "dl", with dlType passed where requestWall passes
                                    // sType.
                                    StatsReporter.reportRequestError("dl", responseCode, context, sid, duration, dlType, deviceId, errorMsg);
                                }
                                // Uses the duration measured above, so both stats calls report the
                                // same time.
                                StatsReporter.reportWall(context, dlType, sid, responseCode, duration);
                            }
                        }, AdConfig.getTimestamp(context, sid));
                    } catch (MalformedURLException e) {
                        ToolboxLog.logDebugWithError("ToolboxCacheManager", "getWall sType :" + sType + ", parse exception.", e);
                        listener.onError(3001, UrlError.message());
                        StatsReporter.reportWall(context, dlType, sid, -102, SystemClock.elapsedRealtime() - startTime);
                    }
                }
            });
        }
    }

    /**
     * Requests a trigger list keyed by adPkg instead of a sid. Nothing is cached; sid and sType
     * come from the response, and errors use -2, -1 or the raw failure code rather than the
     * 1000-range codes.
     */
    private void requestTriggerPP(final int pn, final String url, final String adPkg, final AdLoadListener<AdListResponse> listener) {
        listener.onStart();
        if (!DensityUtils.isNetworkAvailable(context)) {
            listener.onError(-2, "No Network!");
        } else {
            // The device id is read only after the network check passes.
            final String deviceId = DeviceInfo.getDeviceId(context);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final long startTime = SystemClock.elapsedRealtime();
                    try {
                        // No play, sid or sType parameters are sent on this path.
                        List params = RequestParams.build(context, deviceId, true);
                        params.add(new BasicNameValuePair("res", "1080*460,244*244,170*170,108*108"));
                        params.add(new BasicNameValuePair("ps", String.valueOf(20)));
                        params.add(new BasicNameValuePair("pn", String.valueOf(pn)));
                        // adPkg is added without the emptiness check used in
                        // requestWallWithPackage.
                        params.add(new BasicNameValuePair("adPkg", adPkg));
                        final String paramsStr = URLEncodedUtils.format(params, "UTF-8");
                        final URL requestUrl = new URL(url + paramsStr);
                        ToolboxLog.logDebug("ToolboxCacheManager", "getTriggerPP Url ->" + requestUrl.toString());
                        HttpRequester.request(requestUrl, new HttpRequester.HttpCallback() {
                            @Override
                            public void onResponse(int responseCode, HttpRequester.HttpResponse response) {
                                try {
                                    if (responseCode == HttpURLConnection.HTTP_OK && response != null) {
                                        JSONObject adListJson = response.json.getJSONObject("datas");
                                        ToolboxLog.logInfo("ToolboxCacheManager", "getTriggerPP Url ->" + response.toString());
                                        // sid and sType come from the response; optInt gives 0 and
                                        // optString gives "" when they are absent.
                                        int sid = adListJson.optInt("sId");
                                        String sType = adListJson.optString("sType");
                                        AdListResponse adListResult = new AdListResponse(deviceId, sid, sType, adListJson, System.currentTimeMillis());
                                        // onLoaded is called even when the list holds no ads.
                                        listener.onLoaded(responseCode, adListResult);
                                        // An empty 200 list is reported as 204, so stats count it
                                        // like a no-content reply.
                                        if (adListResult.ads != null && adListResult.ads.size() > 0) {
                                            StatsReporter.reportTriggerPP(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                        } else {
                                            StatsReporter.reportTriggerPP(context, sid, HttpURLConnection.HTTP_NO_CONTENT, SystemClock.elapsedRealtime() - startTime);
                                        }
                                    } else {
                                        // With no sid from a response, -10241 fills the sid slot
                                        // of the stat.
                                        StatsReporter.reportTriggerPP(context, -10241, responseCode, SystemClock.elapsedRealtime() - startTime);
                                    }
                                } catch (JSONException e) {
                                    ToolboxLog.logDebugWithError("ToolboxCacheManager", "getTriggerPP,parse JsonException :", e);
                                    listener.onError(-1, "JSONException while parsing response");
                                    StatsReporter.reportTriggerPP(context, -10241, -101, SystemClock.elapsedRealtime() - startTime);
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorMsg) {
                                ToolboxLog.logDebug("ToolboxCacheManager", "getTriggerPP : parse failed: " + errorMsg);
                                // The failure code and message reach the listener unchanged,
                                // unlike the wall routines' fixed 2001.
                                listener.onError(responseCode, errorMsg);
                                StatsReporter.reportTriggerPP(context, -10241, responseCode, SystemClock.elapsedRealtime() - startTime);
                            }
                        }, 0L);
                    } catch (MalformedURLException e) {
                        ToolboxLog.logDebugWithError("ToolboxCacheManager", "getTriggerPP :parse exception.", e);
                        listener.onError(-1, "MalformedURLException");
                        StatsReporter.reportTriggerPP(context, -10241, -102, SystemClock.elapsedRealtime() - startTime);
                    }
                }
            });
        }
    }

    /**
     * Deletes cache rows whose ts is older than two hours: 7,200,000 ms is 2 × 3,600,000. At a
     * current time of 10,000,000 the cutoff is 2,800,000, and rows with ts below it go. Any
     * exception is logged and swallowed, so construction of the singleton continues.
     */
    private void purgeExpiredCache(Context context) {
        try {
            String selection = "ts<?";
            long time = System.currentTimeMillis() - 7200000L;
            String[] arg = new String[]{String.valueOf(time)};
            context.getContentResolver().delete(DuAdCacheProvider.getUri(context, DuAdCacheProvider.TABLE_CACHE), selection, arg);
        } catch (Exception e) {
            ToolboxLog.logDebugWithError("ToolboxCacheManager", "mDatabase initCacheDatabase() del exception: ", e);
        }
    }


    /**
     * A native page of 20 at level "normal" with no adPkg; the cache key has the form "native_" +
     * device + "_native_" + sid + "_" + pn.
     */
    public void loadNativeAds(int sid, final int pn, final AdLoadListener<AdListResponse> listener) {
        requestWallWithPackage(sid, "native", pn, nativeWallUrl, "native_", listener, "normal", 20, null);
    }

    /**
     * aSize is forwarded unchanged as the "aSize" query value.
     */
    public void loadOnlineWall(int sid, final int pn, final AdLoadListener<AdListResponse> listener, int aSize) {
        requestWall(sid, "online", pn, onlineWallUrl, "online_", listener, aSize);
    }

    public void loadNativeAdsBySize(int sid, final int pn, final AdLoadListener<AdListResponse> listener, String adPkg) {
        // Page size 9 with an adPkg; it builds the same cache key as loadNativeAds for the same
        // sid and pn, so each call overwrites the other's row.
        requestWallWithPackage(sid, "native", pn, nativeWallUrl, "native_", listener, "normal", 9, adPkg);
    }

    public void loadTriggerPP(final int pn, String adPkg, final AdLoadListener<AdListResponse> listener) {
        requestTriggerPP(pn, triggerUrl, adPkg, listener);
    }

    /**
     * Loads one Inmobi native page, always page 1 of 20, and delivers it as an InmobiNativeAd
     * without caching. A rate-limit check comes before the network check, and a refusal gives
     * error 1002 with no stats.
     */
    public void loadInmobiNativeAds(final int sid, final String siteId, final String aSize, final AdLoadListener<InmobiNativeAd> listener) {
        listener.onStart();
        if (!AdConfig.canRequest(nativeAdsUrl + sid, context)) {
            listener.onError(1002, "This url is request too frequently.");
            ToolboxLog.logDebug("ToolboxCacheManager", "This url is request too frequently.");
            return;
        }
        final String deviceId = DeviceInfo.getDeviceId(context);
        if (!DensityUtils.isNetworkAvailable(context)) {
            listener.onError(1000, NoNetwork.message());
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        List params = RequestParams.build(context, deviceId, true);
                        //是否有googleplay
                        String hasPlayStr = DensityUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0";
                        params.add(new BasicNameValuePair("play", hasPlayStr));
                        params.add(new BasicNameValuePair("res", "1080*460,244*244,170*170,108*108"));
                        params.add(new BasicNameValuePair("ps", String.valueOf(20)));
                        params.add(new BasicNameValuePair("pn", String.valueOf(1)));
                        params.add(new BasicNameValuePair("sid", String.valueOf(sid)));
                        params.add(new BasicNameValuePair("sType", "native"));
                        // The device orientation is sent as "or", alongside the caller's siteId
                        // and aSize.
                        params.add(new BasicNameValuePair("or", String.valueOf(DeviceOrientation.getOrientation(context))));
                        params.add(new BasicNameValuePair("siteId", siteId));
                        params.add(new BasicNameValuePair("aSize", aSize));
                        // The http.agent system property is used when set and non-empty, else a
                        // fixed string.
                        final String ua = TextUtils.isEmpty(System.getProperty("http.agent"))? "sampleosbrowser/3.2 (Linux; Android; Tapas OTA) Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18" : System.getProperty("http.agent");
                        params.add(new BasicNameValuePair("ua", ua));
                        final String paramsStr = URLEncodedUtils.format(params, "UTF-8");
                        final URL requestUrl = new URL(nativeAdsUrl + paramsStr);
                        ToolboxLog.logDebug("ToolboxCacheManager", "getInmobiNativeAds sType :" + "native" + ", Url ->" + requestUrl.toString());
                        HttpRequester.request(requestUrl, new HttpRequester.HttpCallback() {
                            @Override
                            public void onResponse(int responseCode, HttpRequester.HttpResponse response) {
                                try {
                                    if (responseCode == HttpURLConnection.HTTP_OK && response != null) {
                                        JSONObject json = response.json;
                                        JSONObject adListJson = json.getJSONObject("datas");
                                        ToolboxLog.logInfo("ToolboxCacheManager", "getInmobiNativeAds sType :" + "native" + ", response ->" + json.toString());
                                        long cacheTimeMillis = System.currentTimeMillis();
                                        InmobiNativeAd nativeData = new InmobiNativeAd(deviceId, sid, "native", adListJson, cacheTimeMillis);
                                        listener.onLoaded(responseCode, nativeData);
                                    }
                                    StatsReporter.reportInmobi(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                                } catch (JSONException e) {
                                    ToolboxLog.logDebugWithError("ToolboxCacheManager", "getInmobiNativeAds sType :" + "native" + ",parse JsonException :", e);
                                    listener.onError(2000, ParseError.message());
                                    StatsReporter.reportInmobi(context, sid, -101, SystemClock.elapsedRealtime() - startTime);
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorMsg) {
                                ToolboxLog.logDebug("ToolboxCacheManager", "getInmobiNativeAds sType :" + "native" + ", parse failed: " + errorMsg);
                                listener.onError(2001, RequestFailed.message());
                                long duration = SystemClock.elapsedRealtime() - startTime;
                                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                                    StatsReporter.reportRequestError("im", responseCode, context, sid, duration, "native", deviceId, errorMsg);
                                }
                                StatsReporter.reportInmobi(context, sid, responseCode, SystemClock.elapsedRealtime() - startTime);
                            }
                        }, AdConfig.getTimestamp(context, sid));
                        // Marked only after HttpRequester.request returns on the background
                        // thread; no mark is made when there is no network or the URL cannot be
                        // built.
                        AdConfig.markRequested(nativeAdsUrl + sid, context);
                    } catch (MalformedURLException e) {
                        ToolboxLog.logDebugWithError("ToolboxCacheManager", "getInmobiNativeAds sType :" + "native" + ", parse exception.", e);
                        listener.onError(3001, UrlError.message());
                        StatsReporter.reportInmobi(context, sid, -102, SystemClock.elapsedRealtime() - startTime);
                    }
                }
            });
        }
    }

    /**
     * Same as loadNativeAds but at level "high", so it shares that method's cache key while its
     * stats are kept apart.
     */
    public void loadHighNativeAds(int sid, final int pn, final AdLoadListener<AdListResponse> listener) {
        requestWallWithPackage(sid, "native", pn, nativeWallUrl, "native_", listener, "high", 20, null);
    }

    public void loadOfferwall(int sid, final int pn, final AdLoadListener<AdListResponse> listener, int pageSize) {
        // Uses the wall URL and "native_" prefix, but the "offerwall" sType keeps its key apart
        // from native pages, e.g. "native_abc_offerwall_5_1".
        requestDownloadWall(sid, "offerwall", pn, nativeWallUrl, "native_", listener, "normal", pageSize);
    }
}
