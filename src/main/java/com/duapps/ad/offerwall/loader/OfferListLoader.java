package com.duapps.ad.offerwall.loader;

import android.content.Context;

import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.offerwall.OfferLoader;
import com.duapps.ad.offerwall.ui.OfferWallListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads offers without a list screen: an OfferLoader whose pages are collected here, with one
 * callback for arrival and one for failure.
 */
public class OfferListLoader implements OfferWallListener {
    private final OfferLoader loader;
    private final OfferListCallback callback;
    private final List<AdItem> offers = new ArrayList<AdItem>();
    private int page;

    public OfferListLoader(int sid, Context context, OfferListCallback callback) {
        this.callback = callback;
        this.loader = new OfferLoader(sid, this, context);
    }

    public void load(int page) {
        this.page = page;
        loader.loadPage(page);
    }

    /**
     * Every offer loaded so far, in order.
     */
    public List<AdItem> getOffers() {
        return offers;
    }

    @Override
    public void showLoading(boolean firstPage) {
    }

    @Override
    public void showItems(List<AdItem> items) {
        offers.addAll(items);
    }

    @Override
    public void showNoMore() {
        // After a short page onFirstLoad has already told the callback; only a later page that
        // brought no offers is told here.
        if (loader.currentPage < page) {
            loader.finishLoad();
            callback.onAdsArrival();
        }
    }

    @Override
    public void onExtraItems(List<AdItem> items) {
    }

    @Override
    public void onFirstLoad(boolean firstPage, long cost) {
        loader.finishLoad();
        callback.onAdsArrival();
    }

    @Override
    public void onLoadResult(boolean firstPage, int errorCode, long cost) {
        loader.finishLoad();
        callback.onAdsError();
    }

    @Override
    public void onItemReport(int pos, long adsItemId) {
    }
}
