package com.duapps.ad.entity;

import com.facebook.ads.NativeAd;

/**
 * An app offer that the ad network serves as a native ad; the banner shows it in a media view.
 */
public class NativeAppOffer extends AppOffer {
    private final NativeAd nativeAd;

    public NativeAppOffer(AdData adData, NativeAd nativeAd) {
        super(adData);
        this.nativeAd = nativeAd;
    }

    @Override
    public Object getAdObject() {
        return nativeAd;
    }
}
