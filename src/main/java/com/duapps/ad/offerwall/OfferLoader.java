package com.duapps.ad.offerwall;

import android.content.Context;
import android.os.SystemClock;

import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.ad.base.AdLoadListener;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdListResponse;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.offerwall.ui.OfferWallListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a list screen's offers page by page from the ad server's offer wall and tells its
 * OfferWallListener on the main thread: showLoading(first page) when a page starts; on arrival
 * showItems, onFirstLoad(first page, ms) and showNoMore after a short page; on failure or no offers
 * onLoadResult(first page, error code, ms). While the first page is loading, nothing else starts
 * until the screen calls finishLoad.
 */
public class OfferLoader {
    private static final int PAGE_SIZE = 20;

    /** The last page that brought offers; 0 before the first. */
    public int currentPage = 0;

    private final int sid;
    /** The placement whose native ads fill the screen's header, or 0 for none. */
    private final int pid;
    private final Context context;
    private final OfferWallListener listener;
    private boolean loading;
    private boolean destroyed;

    public OfferLoader(int sid, OfferWallListener listener, Context context) {
        this(sid, 0, listener, context);
    }

    public OfferLoader(int sid, int pid, OfferWallListener listener, Context context) {
        this.sid = sid;
        this.pid = pid;
        this.listener = listener;
        this.context = context.getApplicationContext();
    }

    /**
     * Loads the first page again, and the header's native ads when the screen has a placement.
     */
    public void load() {
        loadPage(1);
        if (pid != 0) {
            loadExtraItems();
        }
    }

    public void loadPage(final int page) {
        if (loading || destroyed) {
            return;
        }
        loading = true;
        final boolean firstPage = page <= 1;
        final long startTime = SystemClock.elapsedRealtime();
        listener.showLoading(firstPage);
        ToolboxCacheManager.getInstance(context).loadOfferwall(sid, page, new AdLoadListener<AdListResponse>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoaded(int status, final AdListResponse result) {
                final List<AdItem> items = toItems(result.ads);
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onPage(page, firstPage, items, SystemClock.elapsedRealtime() - startTime);
                    }
                });
            }

            @Override
            public void onError(final int errorCode, String message) {
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onFailed(firstPage, errorCode, SystemClock.elapsedRealtime() - startTime);
                    }
                });
            }
        }, PAGE_SIZE);
    }

    private void onPage(int page, boolean firstPage, List<AdItem> items, long cost) {
        if (destroyed) {
            return;
        }
        if (items.isEmpty()) {
            // A page with no offers: on the first page the screen shows its "no offers" state.
            if (firstPage) {
                onFailed(true, 204, cost);
            } else {
                loading = false;
                listener.showNoMore();
            }
            return;
        }
        if (!firstPage) {
            loading = false;
        }
        currentPage = page;
        listener.showItems(items);
        listener.onFirstLoad(firstPage, cost);
        // A short page is the last one; told after onFirstLoad, which resets the screen's footer.
        if (items.size() < PAGE_SIZE) {
            listener.showNoMore();
        }
    }

    private void onFailed(boolean firstPage, int errorCode, long cost) {
        if (destroyed) {
            return;
        }
        if (!firstPage) {
            loading = false;
        }
        listener.onLoadResult(firstPage, errorCode, cost);
    }

    private void loadExtraItems() {
        ToolboxCacheManager.getInstance(context).loadNativeAds(pid, 1, new AdLoadListener<AdListResponse>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoaded(int status, AdListResponse result) {
                final List<AdItem> items = toItems(result.ads);
                if (items.isEmpty()) {
                    return;
                }
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            listener.onExtraItems(items);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // The header simply keeps its offer-wall items.
            }
        });
    }

    private static List<AdItem> toItems(List<AdData> ads) {
        List<AdItem> items = new ArrayList<AdItem>();
        for (AdData ad : ads) {
            items.add(new AppOffer(ad));
        }
        return items;
    }

    /**
     * The screen has handled the first page's result: other loads may start.
     */
    public void finishLoad() {
        loading = false;
    }

    /**
     * Stops telling the screen anything.
     */
    public void destroy() {
        destroyed = true;
    }
}
