package com.duapps.ad.entity.strategy;

import android.view.View;

import com.duapps.ad.AdEventListener;

/**
 * One ad, whatever network or server it came from: the offer wall's offers and the cached
 * interstitials alike. The offer wall's names for three of its members (button text, registering
 * the view, the network's own ad object) are the same as the strategy names, and map onto them.
 */
public interface AdItem {
    void bindView(View adView);

    void setEventListener(AdEventListener listener);

    void destroy();

    String getTitle();

    String getDescription();

    String getCallToAction();

    String getIconUrl();

    String getImageUrl();

    String getSocialContext();

    int getAdType();

    Object getExtra();

    String getAdSource();

    Object getAdObject();

    /**
     * The text of the ad's button: its call to action.
     */
    default String getButtonText() {
        return getCallToAction();
    }

    /**
     * Lets the ad track impressions and clicks on the view that shows it.
     */
    default void registerView(View adView) {
        bindView(adView);
    }

    /**
     * The network's own ad object, e.g. a native ad of the ad network.
     */
    default Object getNativeAd() {
        return getAdObject();
    }
}
