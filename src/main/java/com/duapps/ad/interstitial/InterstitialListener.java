package com.duapps.ad.interstitial;

/**
 * Told when a full-screen ad is shown and when the user closes it.
 */
public interface InterstitialListener {
    void onAdDisplayed();

    void onAdDismissed();
}
