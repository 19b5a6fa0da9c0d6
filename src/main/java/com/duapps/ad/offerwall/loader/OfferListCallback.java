package com.duapps.ad.offerwall.loader;

/**
 * Told when a page of offers has arrived (read them with OfferListLoader.getOffers) or failed.
 */
public interface OfferListCallback {
    void onAdsError();

    void onAdsArrival();
}
