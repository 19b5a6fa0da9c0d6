/*
 * Abstract FrameLayout base for offer wall views. It holds the item list, a loading flag, a
 * position offset and a click tracker, and leaves refreshing, paging, cloning, filtering and
 * sorting to subclasses. onShow, onHide and onDestroy are empty hooks for subclasses to override.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.ClickTracker;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOfferWallView extends FrameLayout {

    protected List<AdItem> items = new ArrayList<AdItem>();
    protected boolean loadingEnabled = true;
    /**
     * Set through setPosOffset for subclasses to read.
     */
    protected int posOffset = 0;
    protected ClickTracker statsHandler;

    protected Context context;

    public BaseOfferWallView(Context context) {
        super(context);
        this.context = context;
    }

    public void onShow() {

    }

    public void onHide() {

    }

    public void onDestroy() {

    }

    public abstract void refresh();

    public abstract boolean hasMore();

    public abstract BaseOfferWallView createNew();

    public abstract List<AdItem> filterItems(List<AdItem> items);

    public void setClickHandler(ClickTracker statsHandler) {
        this.statsHandler = statsHandler;
    }

    public void setPosOffset(int posOffset) {
        this.posOffset = posOffset;
    }

    /**
     * Creates a ClickTracker on first use if none was given through setClickHandler; only AppOffer
     * items produce a report, tagged "offerwall".
     */
    protected void reportItem(AdItem item) {
        if (statsHandler == null) {
            statsHandler = new ClickTracker(context);
        }
        if (item instanceof AppOffer) {
            statsHandler.report(new ClickEvent(((AppOffer) item).getAdData(), "offerwall"));
        }
    }

    public abstract List<AdItem> sortItems(List<AdItem> items);
}
