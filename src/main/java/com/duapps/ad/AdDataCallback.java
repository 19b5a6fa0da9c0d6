package com.duapps.ad;

import com.duapps.ad.entity.strategy.AdItem;

/**
 * Told about the ads of one channel: a click, a loaded ad, or a failed load.
 */
public interface AdDataCallback {
    void onAdClick();

    void onAdLoaded(AdItem ad);

    void onAdError(AdErrorCodes error);
}
