/*
 * Fetches one page of game offers, caches up to ten of them that have an image URL, preloads those
 * images, and reports the outcome to a single listener on the main thread. requestOffers starts
 * the load and loaderCallback fills the cache when results arrive. The volatile refreshing flag
 * spans the time between those two steps, so a second request made during a load is answered as a
 * failure. Once the cache holds anything, later requests report success at once without loading
 * again. getCachedOffers hands out copies of the cache.
 */
package com.duapps.ad.games;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.PackageInstallHandler;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.offerwall.loader.OfferListCallback;
import com.duapps.ad.offerwall.loader.OfferListLoader;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for loading offer work
 */
public class GameOffersManager {

    /**
     * Callback for ad offers load result
     */
    public interface OffersListener {
        /**
         * load done
         */
        void onOffersLoaded();

        /**
         * load fail
         */
        void onOffersFailed();
    }

    /**
     * Guarded by its own monitor in the callback and in getCachedOffers. This class only ever adds
     * entries and never removes them, so the cache grows across loads.
     */
    private List<AdItem> cachedOffers = new ArrayList<AdItem>();
    /**
     * volatile so the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile GameOffersManager instance;

    private Context appContext;

    private OffersListener listener;

    /**
     * Set to true right after the loader is started and back to false in either callback; while
     * true, requestOffers fails fast.
     */
    public volatile boolean refreshing = false;

    private OfferListLoader offerLoader;

    private GameOffersManager() {
        // Keeps the application context rather than the one returned, so the long-lived singleton
        // does not hold on to an Activity.
        appContext = PackageInstallHandler.getInstance().getContext().getApplicationContext();
    }

    public static GameOffersManager getInstance() {
        if (instance == null) {
            synchronized (GameOffersManager.class) {
                if (instance == null)
                    instance = new GameOffersManager();
            }
        }
        return instance;
    }

    /**
     * Only one listener is kept, and a new one replaces the old. Passing null silences both
     * notifications.
     */
    public void setOffersListener(OffersListener offersListener) {
        listener = offersListener;
    }

    public List<AdItem> getCachedOffers() {
        synchronized (cachedOffers) {
            // Returns a snapshot taken under the lock, so callers can iterate it while the
            // callback is appending to the cache.
            return new ArrayList<AdItem>(cachedOffers);
        }
    }

    private void notifyLoaded() {
        // Delivers the callback on the main thread, calling it directly when already there and
        // posting it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (null != listener) {
                listener.onOffersLoaded();
            }
        } else {
            BackgroundExecutor.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    // The listener field is read when the posted runnable runs, so a listener set
                    // in the meantime receives the call.
                    if (null != listener) {
                        listener.onOffersLoaded();
                    }
                }
            });
        }

    }

    private void notifyFailed() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (null != listener) {
                listener.onOffersFailed();
            }
        } else {
            BackgroundExecutor.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (null != listener) {
                        listener.onOffersFailed();
                    }
                }
            });
        }
    }

    /**
     * Load offers at first time
     */
    public void requestOffers() {
        // The checks run in a fixed order: in-flight load, then non-empty cache, then context,
        // then sid; only if all pass does a network load start.
        if (refreshing) {
            ToolboxLog.logDebug("GameOffersManager", "load game offer isRefreshing");
            notifyFailed();
            return;
        }
        // A non-empty cache counts as success, so the offers are never refreshed once any have
        // been stored.
        if (!cachedOffers.isEmpty()) {
            ToolboxLog.logDebug("GameOffersManager", "has cache ad");
            notifyLoaded();
            return;
        }
        if (null == appContext) {
            ToolboxLog.logDebug("GameOffersManager", "not init sdk");
            notifyFailed();
            return;
        }
        int sid = AdConfig.getGameOffersSid(appContext);
        // A sid of 0 is treated as unconfigured, and no loader is created.
        if (sid == 0) {
            ToolboxLog.logDebug("GameOffersManager", "not sid");
            notifyFailed();
            return;
        }

        // The loader is built once with the first valid sid and reused afterwards, so a sid that
        // changes later is not picked up.
        if (null == offerLoader) {
            offerLoader = new OfferListLoader(sid, appContext, loaderCallback);
        }
        // Only page 1 is ever requested here.
        offerLoader.load(1);
        refreshing = true;
    }

    private OfferListCallback loaderCallback = new OfferListCallback() {

        @Override
        public void onAdsError() {
            ToolboxLog.logDebug("GameOffersManager", "load game offer onAdsError");
            notifyFailed();
            refreshing = false;
        }

        @Override
        public void onAdsArrival() {
            ToolboxLog.logDebug("GameOffersManager", "load game offer onAdsArrival");
            if (null != offerLoader) {
                List<AdItem> offers = offerLoader.getOffers();
                if (null != offers) {
                    // Caps the scan at the first ten offers. For example, with 15 offers where 3
                    // of the first ten lack an image, only 7 are cached, and the skipped ones are
                    // not replaced from offers 11 to 15.
                    int total = Math.min(offers.size(), 10);
                    synchronized (cachedOffers) {
                        for (int i = 0; i < total; i++) {
                            AdItem item = offers.get(i);
                            if (TextUtils.isEmpty(item.getImageUrl())) {
                                continue;
                            }
                            ToolboxLog.logDebug("GameOffersManager", "ad ad to cache title:" + item.getTitle());
                            cachedOffers.add(item);
                            ImageLoader.getInstance().preload(item.getImageUrl());
                        }

                        // Sent even when every item was skipped. If the loader returns null
                        // offers, no notification is sent at all, but refreshing is still cleared
                        // below.
                        notifyLoaded();
                    }
                }
            }

            refreshing = false;
        }
    };

}
