// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served by any
// package registry. It only lets the project's ad code run: this network never has an ad to give.
package com.facebook.ads;

/**
 * Events of one full-screen ad. This stand-in only ever calls onError.
 */
public interface InterstitialAdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
