package com.duapps.ad.entity;

import android.view.View;

import com.duapps.ad.AdEventListener;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.ClickTracker;

/**
 * An app offer from the ad server, shown on the offer wall and in the more-games list. The offer
 * wall's lists hand a tapped offer to ClickTracker themselves; a view bound to the offer (a
 * more-games row) does the same on its own tap.
 */
public class AppOffer implements AdItem {
    private final AdData adData;
    /** The view bound to take this offer's taps, until destroy. */
    private View adView;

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
        // A tap opens the offer (its URL or store page) and tracks it when it carries points.
        this.adView = adView;
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ClickTracker(view.getContext()).report(new ClickEvent(adData));
            }
        });
    }

    @Override
    public void setEventListener(AdEventListener listener) {
        // AdEventListener declares no callback and no caller sets one: there is nothing to tell.
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.setOnClickListener(null);
            adView = null;
        }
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
