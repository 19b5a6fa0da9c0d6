/*
 * Callbacks an offer loader uses to tell an offer page about loading, new batches, the end of
 * paging, success, failure and item reports.
 */
package com.duapps.ad.offerwall.ui;

import com.duapps.ad.entity.strategy.AdItem;

import java.util.List;

public interface OfferWallListener {
    void showLoading(boolean firstPage);

    void showItems(List<AdItem> items);

    void showNoMore();

    void onExtraItems(List<AdItem> items);

    void onFirstLoad(boolean firstPage, long cost);

    void onLoadResult(boolean firstPage, int errorCode, long cost);

    void onItemReport(int pos, long adsItemId);
}
