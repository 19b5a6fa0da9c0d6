package com.duapps.ad.entity.strategy;

import android.content.Context;

import com.duapps.ad.AdDataCallback;
import com.duapps.ad.base.ToolboxLog;

/**
 * A source of ready ads for one placement (sid) that keeps a cache of them filled. Subclasses load
 * the ads; the listener set here hears about loads, errors and clicks.
 */
public abstract class BaseChannel {
    protected final Context context;
    protected final int sid;
    protected AdDataCallback adListener;
    protected volatile boolean isRefreshing;
    protected volatile boolean hasError;

    public BaseChannel(Context context, int sid, long cacheTime, String template) {
        this.context = context.getApplicationContext();
        this.sid = sid;
    }

    public void setAdListener(AdDataCallback adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts filling the cache; forceLoad asks for it even after an error.
     */
    public void refresh(boolean forceLoad) {
        ToolboxLog.logDebug("BaseChannel", "refresh sid " + sid + ", force " + forceLoad);
        if (forceLoad) {
            hasError = false;
        }
    }

    public abstract int getCacheSize();

    public abstract int getCachedCount();

    /**
     * A ready ad, or null when none is cached.
     */
    public abstract Object getAd();
}
