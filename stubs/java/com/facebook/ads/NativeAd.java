// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served by any
// package registry. It only lets the project's ad code run: this network never has an ad to give.
package com.facebook.ads;

import android.content.Context;

/**
 * A native ad of one placement. This stand-in never fills one.
 */
public class NativeAd implements Ad {
    private final String placementId;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }
}
