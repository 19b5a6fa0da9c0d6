// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served by any
// package registry. It only lets the project's ad code run: this network never has an ad to give.
package com.facebook.ads;

/**
 * One ad placement of the network.
 */
public interface Ad {
    String getPlacementId();
}
