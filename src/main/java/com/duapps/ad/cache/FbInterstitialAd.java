/*
 * Wraps one loaded Facebook InterstitialAd as an AdItem, together with the slot id it was loaded
 * for and the time it was created. Binding a view does not attach content; it shows the
 * full-screen interstitial if the SDK reports it loaded. Every text and image accessor returns
 * null, because an interstitial has no parts to render. Display, dismiss and click events are
 * passed in from outside through the notify and onClick methods, and each one forwards to the
 * matching listener when that listener is set.
 */
package com.duapps.ad.cache;

import android.content.Context;
import android.view.View;

import com.duapps.ad.AdDataCallback;
import com.duapps.ad.AdEventListener;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.interstitial.InterstitialListener;
import com.duapps.ad.stats.UserEventReporter;
import com.facebook.ads.InterstitialAd;

import java.util.List;

public class FbInterstitialAd implements AdItem {
    private Context context;
    private AdDataCallback adListener;
    private InterstitialListener interstitialListener;
    private int slotId;
    private long createTime;
    private InterstitialAd fbAd;
    
    public FbInterstitialAd(Context context, int mSID, InterstitialAd fb) {
        // Creation time starts the 30-minute validity window that isValid checks.
        this.createTime = System.currentTimeMillis();
        this.context = context;
        this.fbAd = fb;
        this.slotId = mSID;
    }
    
    @Override
    public void bindView(View adView) {
        registerView(adView, null);
    }
    
    /**
     * clickableViews is ignored; if the ad is not loaded yet, nothing happens and nothing is
     * retried.
     */
    public void registerView(View adView, List<View> clickableViews) {
        if (fbAd == null) {
            return;
        }
        if (fbAd.isAdLoaded()) {
            fbAd.show();
        }
    }
    
    public void setAdListener(AdDataCallback l) {
        adListener = l;
    }
    
    @Override
    public void setEventListener(AdEventListener listener) {
    }
    
    public boolean isValid() {
        // 1800000 ms is 30 minutes, and the bound is inclusive: an ad created at t is still valid
        // at exactly t + 30 min and expires one millisecond later.
        return (System.currentTimeMillis() - createTime) <= 1800000L;
    }
    
    @Override
    public void destroy() {
        if (fbAd != null) {
            fbAd.destroy();
        }
    }
    
    @Override
    public String getTitle() {
        return null;
    }
    
    @Override
    public String getDescription() {
        return null;
    }
    
    @Override
    public String getCallToAction() {
        return null;
    }
    
    @Override
    public String getIconUrl() {
        return null;
    }
    
    @Override
    public String getImageUrl() {
        return null;
    }
    
    @Override
    public String getSocialContext() {
        return null;
    }
    
    @Override
    public int getAdType() {
        return 17;
    }
    
    @Override
    public Object getExtra() {
        return null;
    }
    
    @Override
    public String getAdSource() {
        return "fbis";
    }
    
    @Override
    public Object getAdObject() {
        return fbAd;
    }
    
    public void notifyDisplayed() {
        if (interstitialListener != null) {
            interstitialListener.onAdDisplayed();
        }
    }
    
    public void notifyDismissed() {
        if (interstitialListener != null) {
            interstitialListener.onAdDismissed();
        }
    }
    
    public void onClick() {
        // The listener is optional, but the click is reported to the event stats for this slot
        // even when no listener is set.
        if (adListener != null) {
            adListener.onAdClick();
        }
        UserEventReporter.reportInterstitialClick(context, slotId);
    }
}
