package com.duapps.ad.stats;

import com.duapps.ad.entity.AdData;

/**
 * One offer and where it was shown or clicked ("offerwall", or "list" when not said).
 */
public class ClickEvent {
    public final String type;
    private final AdData adData;

    public ClickEvent(AdData adData) {
        this(adData, "list");
    }

    public ClickEvent(AdData adData, String type) {
        this.adData = adData;
        this.type = type;
    }

    public AdData getAdData() {
        return adData;
    }
}
