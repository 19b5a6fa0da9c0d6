package com.duapps.ad.entity;

import android.view.View;

import com.duapps.ad.AdEventListener;
import com.duapps.ad.entity.strategy.AdItem;

/**
 * An app offer from the ad server, shown on the offer wall and in the more-games list. A tap is
 * handled by the list that shows it (ClickTracker), so binding a view does nothing here.
 */
public class AppOffer implements AdItem {
    private final AdData adData;

    public AppOffer(AdData adData) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }

    public float getRating() {
        return adData.rating;
    }

    @Override
    public void bindView(View adView) {
    }

    @Override
    public void setEventListener(AdEventListener listener) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getTitle() {
        return adData.title;
    }

    @Override
    public String getDescription() {
        return adData.shortDesc;
    }

    @Override
    public String getCallToAction() {
        return adData.buttonText;
    }

    @Override
    public String getIconUrl() {
        return adData.iconUrl;
    }

    @Override
    public String getImageUrl() {
        return adData.imageUrl;
    }

    @Override
    public String getSocialContext() {
        return null;
    }

    @Override
    public int getAdType() {
        return adData.type;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public String getAdSource() {
        return "download";
    }

    @Override
    public Object getAdObject() {
        return adData;
    }
}
