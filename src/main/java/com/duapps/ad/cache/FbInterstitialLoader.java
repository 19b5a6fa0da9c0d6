/*
 * Keeps up to cacheSize Facebook interstitial ads ready for one slot. refresh works out how many
 * valid ads are missing, stores that number in pendingCount under the lock, and posts a message to
 * a background handler thread. handleMessage then starts that many loads, taking placement ids
 * from idList in rotation. Each SDK result reaches fbListener, which wraps a success and passes
 * every outcome through loadCallback. loadCallback pushes wrapped ads into the cache and counts
 * finished loads; when the count reaches pendingCount, the round ends and a new refresh can start.
 * takeAd pops the newest ad and skips expired ones.
 */
package com.duapps.ad.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.duapps.ad.AdErrorCodes;
import com.duapps.ad.base.AdLoadListener;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.entity.strategy.BaseChannel;
import com.duapps.ad.stats.StatsReporter;
import com.duapps.ad.stats.UserEventReporter;
import com.duapps.ad.internal.utils.DensityUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FbInterstitialLoader extends BaseChannel implements Handler.Callback {
    private static final String TAG = FbInterstitialLoader.class.getSimpleName();
    
    /**
     * Only this message code is acted on by handleMessage.
     */
    private static final int MSG_VALUE_LOAD_AD = 1029;
    
    private AdQueue cache = null;
    /**
     * Target number of cached ads; zero turns refresh off entirely.
     */
    private int cacheSize;
    private List<String> idList;
    /**
     * Keeps increasing across rounds, so placement ids rotate rather than restarting at the first
     * one each round.
     */
    private int nextIndex = 0;
    private Handler handler;
    /**
     * Number of loads requested in the current round; zero together with finishedCount zero means
     * no round is running.
     */
    private int pendingCount = 0;
    private AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Holds only the most recent load's start, so every reported duration is measured from the
     * latest loadAd call.
     */
    private long loadStartTime;
    /**
     * Guards the round counters; the load callbacks and refresh run on different threads.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Facebook的插屏
     */
    private InterstitialAd fbInterstitial;
    /**
     * One listener instance is shared by every InterstitialAd this loader creates.
     */
    InterstitialAdListener fbListener = new InterstitialAdListener() {
        // Holds the most recently loaded wrapper, and display, dismiss and click events are
        // forwarded to it whichever ad raised them.
        private FbInterstitialAd interstitialAd = null;
        
        @Override
        public void onInterstitialDismissed(Ad ad) {
            ToolboxLog.logDebug(TAG, "onInterstitialDismissed");
            UserEventReporter.reportInterstitialClose(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid);
            if (interstitialAd != null) {
                interstitialAd.notifyDismissed();
            }
        }
        
        @Override
        public void onError(Ad ad, AdError error) {
            ToolboxLog.logDebug(TAG,
                    "拉取FBInterstitial广告数据失败!, mSID = " + FbInterstitialLoader.this.sid + ",errorCode:" + error.getErrorCode() + ", PId = " + ad.getPlacementId() + Thread.currentThread());
            // The error goes to stats, then to loadCallback, which counts it toward the end of the
            // round, and then to the public listener.
            StatsReporter.reportInterstitialLoad(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid, error.getErrorCode(), SystemClock.elapsedRealtime() - loadStartTime);
            FbInterstitialLoader.this.loadCallback.onError(error.getErrorCode(), error.getErrorMessage());
            FbInterstitialLoader.this.adListener.onAdError(new AdErrorCodes(error.getErrorCode(), "load fail"));
        }
        
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            UserEventReporter.reportInterstitialShow(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid);
            if (interstitialAd != null) {
                interstitialAd.notifyDisplayed();
            }
        }
        
        @Override
        public void onAdClicked(Ad ad) {
            ToolboxLog.logDebug(TAG, "onAdClicked");
            if (interstitialAd != null) {
                interstitialAd.onClick();
            }
        }
        
        @Override
        public void onLoggingImpression(Ad ad) {
        }
        
        @Override
        public void onAdLoaded(Ad ad) {
            // Wraps the instance that reported this load; each loadFbInterstitial call creates a
            // new one.
            if (!(ad instanceof InterstitialAd)) {
                ToolboxLog.logDebug(TAG, "拉取FBInterstitial广告数据失败, mInterstitialAd is NULL!, mSID = " + FbInterstitialLoader.this.sid + Thread.currentThread());
                StatsReporter.reportInterstitialLoad(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid, 2001, SystemClock.elapsedRealtime() - loadStartTime);
                loadCallback.onError(3001, AdErrorCodes.INTERNAL_ERROR.getErrorMessage());
            } else {
                interstitialAd = new FbInterstitialAd(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid, (InterstitialAd) ad);
                interstitialAd.setAdListener(adListener);
                // loadCallback runs before adListener, so the ad is already in the cache when the
                // listener is told it loaded.
                loadCallback.onLoaded(200, interstitialAd);
                ToolboxLog.logDebug(TAG, "拉取FBInterstitial广告数据成功!, mSID = " + sid);
                StatsReporter.reportInterstitialLoad(FbInterstitialLoader.this.context, FbInterstitialLoader.this.sid, 200, SystemClock.elapsedRealtime() - loadStartTime);
                adListener.onAdLoaded(interstitialAd);
            }
        }
    };
    /**
     * 广告拉取的回调
     */
    private AdLoadListener<FbInterstitialAd> loadCallback = new AdLoadListener<FbInterstitialAd>() {
        @Override
        public void onStart() {
            ToolboxLog.logDebug(TAG, "onStart");
        }
        
        @Override
        public void onLoaded(int status, FbInterstitialAd interstitialWrapper) {
            // A null wrapper is only logged and is not counted as finished.
            if (interstitialWrapper == null) {
                ToolboxLog.logDebug(TAG, "onSuccess status: " + status + ", FBInterstitialWrapper is null!");
            } else {
                ToolboxLog.logDebug(TAG, "onSuccess status: " + status + ", FBInterstitialWrapper: " + interstitialWrapper);
                cache.push(interstitialWrapper);
                hasError = false;
                try {
                    lock.lock();
                    // Example: with pendingCount 3, the third completion, whether a success or an
                    // error, brings finishedCount to 3 and resets the round.
                    if (finishedCount.incrementAndGet() == pendingCount) {
                        isRefreshing = false;
                        pendingCount = 0;
                        finishedCount.set(0);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        
        @Override
        public void onError(int errorCode, String message) {
            ToolboxLog.logInfo(TAG, "onFail status:" + errorCode + ", msg: " + message);
            // The same round bookkeeping as a success, so failed loads never leave a round stuck
            // waiting.
            hasError = true;
            try {
                lock.lock();
                if (finishedCount.incrementAndGet() == pendingCount) {
                    isRefreshing = false;
                    pendingCount = 0;
                    finishedCount.set(0);
                }
            } finally {
                lock.unlock();
            }
        }
    };
    
    public FbInterstitialLoader(Context context, int mSID, long cacheTime, List<String> fbIdList, String templateName) {
        // Defaults to caching a single ad.
        this(context, mSID, cacheTime, 1, fbIdList, templateName);
    }
    
    public FbInterstitialLoader(Context context, int mSID, long cacheTime, int cacheSize, List<String> idList, String templateName) {
        super(context, mSID, cacheTime, templateName);
        this.cacheSize = cacheSize;
        this.idList = idList;
        this.cache = new AdQueue();
        // The thread is started here and never stopped; the handler runs this class's
        // handleMessage on it, so loads start off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("fbinterstitial", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
    }
    
    private void loadFbInterstitial(String fbisId) {
        if (!DensityUtils.isNetworkAvailable(context)) {
            // When offline, the load fails straight away through loadCallback, which counts it
            // toward finishing the round without any request being sent.
            this.loadCallback.onError(1000, AdErrorCodes.NETWORK_ERROR.getErrorMessage());
            ToolboxLog.logDebug(TAG, "doRefresh: if (!Utils.checkNetWork(mContext))");
            return;
        }
        ToolboxLog.logDebug(TAG, "fbisId:" + fbisId);
        // A new SDK object is created for each load; fbInterstitial keeps only the latest one.
        fbInterstitial = new InterstitialAd(context, fbisId);
        fbInterstitial.setAdListener(fbListener);
        fbInterstitial.loadAd();
        loadStartTime = SystemClock.elapsedRealtime();
        loadCallback.onStart();
    }
    
    public AdItem takeAd() {
        FbInterstitialAd ad = null;
        // Pops repeatedly until it reaches a valid ad or the queue is empty; expired ads popped
        // along the way are discarded.
        while ((ad = this.cache.pop()) != null && !ad.isValid()) {
            ; // 丢弃已过期的广告
        }
        ToolboxLog.logDebug(TAG, "上报获取fb插屏广告数据结果 SID = " + sid);
        // Each take is reported as OK or FAIL, depending on whether an ad was returned.
        StatsReporter.reportInterstitialFetch(context, ad == null ? "FAIL" : "OK", sid);
        return ad;
    }
    
    @Override
    public void refresh(boolean forceLoad) {
        super.refresh(forceLoad);
        if (this.cacheSize == 0) {
            ToolboxLog.logDebug(TAG, "refresh: cacheSize is zero");
            return;
        }
        // A quick check without the lock; the counters below are checked again under the lock
        // before a round is started.
        if (isRefreshing || !DensityUtils.isNetworkAvailable(context)) {
            ToolboxLog.logDebug(TAG, "doRefresh: if (isRefreshing || !Utils.checkNetWork(mContext))");
            return;
        }
        try {
            lock.lock();
            // Non-zero counters mean a round is still running, so no second round is started.
            if (pendingCount != 0 || finishedCount.intValue() != 0) {
                return;
            }
            // Example: with cacheSize 3 and one valid cached ad, two loads are requested;
            // countValid also removes expired ads first.
            int numToLoad = this.cacheSize - this.cache.countValid();
            if (numToLoad > 0) {
                // pendingCount is set before the message is posted, because handleMessage reads it
                // as its loop bound.
                pendingCount = numToLoad;
                Message message = this.handler.obtainMessage();
                message.what = MSG_VALUE_LOAD_AD;
                this.handler.sendMessage(message);
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public int getCacheSize() {
        return this.cacheSize;
    }
    
    @Override
    public int getCachedCount() {
        return this.cache.countValid();
    }
    
    @Override
    public Object getAd() {
        return this.takeAd();
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_VALUE_LOAD_AD:
                // isRefreshing is set on the handler thread, which is why refresh also checks the
                // counters.
                isRefreshing = true;
                for (int i = 0; i < pendingCount; ++i) {
                    // With no placement ids, the round is cancelled and marked as an error, and
                    // the counters are reset so a later refresh can try again.
                    if (idList == null || idList.size() == 0) {
                        pendingCount = 0;
                        isRefreshing = false;
                        hasError = true;
                        finishedCount.set(0);
                        break;
                    }
                    ToolboxLog.logDebug(TAG, "开始拉取FBInterstitial广告数据 SID = " + this.sid);
                    // Example: with two ids and nextIndex at 0, three loads use indices 0, 1 and
                    // 0, and the next round starts at 1.
                    int idx = (this.nextIndex++) % idList.size();
                    String fbId = idList.get(idx);
                    ToolboxLog.logDebug(TAG, "FBInterstitial  DataSource FBInterstitialId = " + fbId);
                    loadFbInterstitial(fbId);
                }
                break;
            
            default:
                break;
        }
        return true;
    }
}
