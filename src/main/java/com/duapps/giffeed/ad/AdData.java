package com.duapps.giffeed.ad;

import android.view.View;

/**
 * One native ad shown as a cell of the feed grid: its picture, and the view that takes its clicks
 * and impressions.
 */
public interface AdData {

    /**
     * URL of the ad's picture, loaded into the cell's image view.
     */
    String getImageUrl();

    /**
     * Hands the view that shows the ad to the ad provider, which tracks its clicks.
     */
    void registerView(View view);
}
