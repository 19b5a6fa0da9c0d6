package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.duapps.ad.entity.strategy.AdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The head of an offer list: a banner of one offer (view kind 0) above a grid of four (kind 1).
 * Each view takes its offers from the front of a page, and what is left goes to the list below.
 */
public class HeaderLayout extends LinearLayout {
    private static final int KIND_BANNER = 0;
    private static final int KIND_GRID = 1;
    private static final int KIND_COUNT = 2;

    private final List<BaseOfferWallView> views = new ArrayList<BaseOfferWallView>();
    /** The kind of the next view to make; KIND_COUNT once all are made. */
    private int nextKind = 0;

    public HeaderLayout(Context context) {
        this(context, null);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean isEmpty() {
        return views.isEmpty();
    }

    /**
     * Makes the views from the given kind on, while offers last, and returns the offers left.
     */
    public List<AdItem> fillItems(int firstKind, List<AdItem> items) {
        for (int kind = Math.max(firstKind, nextKind); kind < KIND_COUNT && !items.isEmpty(); kind++) {
            BaseOfferWallView view = newView(kind);
            view.setPosOffset(kind);
            items = view.filterItems(items);
            addOfferView(view, kind);
        }
        return items;
    }

    private BaseOfferWallView newView(int kind) {
        return kind == KIND_BANNER ? new TopicBannerView(getContext()) : new TopicGridView(getContext());
    }

    private void addOfferView(BaseOfferWallView view, int kind) {
        view.createNew();
        addView(view);
        views.add(view);
        nextKind = kind + 1;
    }

    /**
     * True when every view is made and holds all the offers it shows.
     */
    public boolean isFull() {
        if (nextKind < KIND_COUNT) {
            return false;
        }
        for (BaseOfferWallView view : views) {
            if (!view.hasMore()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tops up the views that have room, then makes the ones still missing; returns the offers
     * left for the list.
     */
    public List<AdItem> appendItems(List<AdItem> items) {
        for (BaseOfferWallView view : views) {
            if (!items.isEmpty() && !view.hasMore()) {
                items = view.sortItems(items);
                view.refresh();
            }
        }
        return fillItems(nextKind, items);
    }

    /**
     * Puts native ads at the front of the banner, making it when the header is still empty.
     */
    public void fillExtraItems(int firstKind, List<AdItem> items) {
        if (firstKind != KIND_BANNER || items.isEmpty()) {
            return;
        }
        TopicBannerView banner = new TopicBannerView(getContext());
        banner.setNativeData(items);
        addOfferView(banner, KIND_BANNER);
    }

    public void appendExtraItems(List<AdItem> items) {
        for (BaseOfferWallView view : views) {
            if (view instanceof TopicBannerView && !items.isEmpty()) {
                ((TopicBannerView) view).prependData(items);
                view.refresh();
            }
        }
    }

    public void refresh() {
        for (BaseOfferWallView view : views) {
            view.refresh();
        }
    }

    public void onVisible() {
        for (BaseOfferWallView view : views) {
            view.onShow();
        }
    }

    public void onHidden() {
        for (BaseOfferWallView view : views) {
            view.onHide();
        }
    }

    public void destroy() {
        for (BaseOfferWallView view : views) {
            view.onDestroy();
        }
        views.clear();
        removeAllViews();
        nextKind = 0;
    }
}
