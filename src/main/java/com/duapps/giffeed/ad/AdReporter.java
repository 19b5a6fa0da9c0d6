package com.duapps.giffeed.ad;

/**
 * Provider of the feed's ad, handed in by the host app through FeedGlobals.setStatsReporter.
 * FeedManager starts it when a feed screen opens and stops it when the feed closes.
 */
public interface AdReporter {

    /**
     * Starts loading an ad, so one may be ready when a page of GIFs arrives.
     */
    void start();

    /**
     * Stops loading and releases the loaded ad.
     */
    void stop();

    /**
     * The ad ready to show, or null when there is none.
     */
    AdData getAd();
}
