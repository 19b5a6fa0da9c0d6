package com.duapps.giffeed.model;

import com.duapps.giffeed.ad.AdData;

/**
 * An ad placed among the GIFs of a feed list. It counts as a still item, so the list adapter
 * shows it with the ad layout instead of a GIF cell.
 */
public class AdItem extends GifInfo {

    private AdData ad;

    public AdItem(AdData ad) {
        this.ad = ad;
    }

    public AdData getAd() {
        return ad;
    }

    @Override
    public boolean isStill() {
        return true;
    }
}
