/*
 * Shows the games page of the offer wall in a ListView, with a HeaderLayout on top, an
 * OfferListAdapter of offers, a PullUpForMore footer and a LoadingView covering the first page. It
 * uses the games layout, a request id ending in 2 and the games stats calls. An OfferLoader made
 * in onCreateView loads pages and reports back through the OfferWallListener callbacks, which
 * update the loading view and footer and hand batches to the header and the adapter. Loading
 * begins the first time the fragment becomes visible, and later pages are requested when scrolling
 * stops at the bottom. Clicks on offers are tracked, and the first page's result is reported once.
 */
package com.duapps.ad.offerwall.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.duapps.ad.R;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.offerwall.OfferLoader;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.ClickTracker;
import com.duapps.ad.stats.StatsReporter;

import java.util.ArrayList;
import java.util.List;

public class GamesFragment extends BaseOfferFragment implements View.OnClickListener, OfferWallListener {

    private OfferListAdapter adapter;

    private ListView listView;
    private PullUpForMore footerView;
    private LoadingView loadingView;
    private HeaderLayout headerLayout;
    private ClickTracker clickStats;
    private ArrayList<AdItem> items = new ArrayList<AdItem>();
    /**
     * Computed in onScroll as the adapter index after the last visible data row.
     */
    private int lastVisibleIndex = 0;
    /**
     * Size of the adapter after the most recent showItems call; the bottom check compares against
     * it.
     */
    private int itemCount = 0;
    private OfferLoader controller;
    /**
     * Ensures the initial controller.load() happens only on the first time the page becomes
     * visible.
     */
    private boolean firstLoad = true;
    /**
     * One flag for both success and failure, so StatsReporter gets a single first-page event per
     * fragment.
     */
    private boolean firstReport = true;

    @Override
    public void onClick(View v) {
        if (v == loadingView) {
            // onLoadResult leaves state 2 after a failed first page, so tapping the loading view
            // then starts a new load; any other state ignores the tap.
            if (loadingView.getState() == 2) {
                controller.load();
            }
        }
    }

    private void initViews(View v, LayoutInflater inflater) {
        listView = (ListView) v.findViewById(R.id.duapps_ad_offer_wall_lv);
        loadingView = (LoadingView) v.findViewById(R.id.duapps_ad_offer_wall_loading);
        headerLayout = (HeaderLayout) inflater.inflate(
                R.layout.duapps_ad_offer_wall_fragment_header_container, listView, false);
        footerView = (PullUpForMore) inflater.inflate(R.layout.duapps_ad_offer_wall_load_more_footer, listView, false);
        // Shares this fragment's items list; batches arrive later through addOffers.
        adapter = new OfferListAdapter(context, items, pid);
        adapter.setPositionOffset(10);
        listView.addHeaderView(headerLayout);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        // Runs on the next turn of the current thread's looper, after the view is set up, and
        // scrolls the list so the header row 0 is selected and focused.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                listView.requestFocusFromTouch();
                listView.setSelection(0);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come first in ListView positions; after removing them, the index
                // check excludes the footer, which lands at exactly adapter.getCount().
                if (position >= listView.getHeaderViewsCount()) {
                    final int toIndex = position - listView.getHeaderViewsCount();
                    if (toIndex < adapter.getCount()) {
                        AdItem item = adapter.getOffer(toIndex);
                        if (item instanceof AppOffer) {
                            //offerwall click
                            if (clickStats == null) {
                                clickStats = new ClickTracker(context);
                            }
                            // Only AppOffer rows are reported, with the "offerwall" tag.
                            clickStats.report(new ClickEvent(((AppOffer) item).getAdData(), "offerwall"));
                        }
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Needs both an idle scroll state and the last data row in view; a footer in
                // option 3, its end text, blocks any further page request.
                if (lastVisibleIndex == itemCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (footerView.getFooterViewOptions() != 3) {
                        controller.loadPage(controller.currentPage + 1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 1 header, 1 footer, 20 offers, first visible 17 and 5 visible gives 17
                // + 5 - 2 = 20, matching itemCount.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - (listView.getHeaderViewsCount() + listView.getFooterViewsCount());
            }
        });

        loadingView.setOnClickListener(this);
    }

    private int makeRequestId(int pid) {
        // Example: pid 4 gives 4002, while the apps page gets 4003 for the same pid.
        return pid * 1000 + 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.duapps_ad_offer_wall_games_layout, container, false);
        initViews(v, inflater);
        // Built only after initViews has created every view its callbacks update.
        controller = new OfferLoader(makeRequestId(pid), this, context);
        return v;
    }

    @Override
    public void showNoMore() {
        footerView.setFooterViewOptions(3);
    }

    @Override
    public void onItemReport(int pos, long adsItemId) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showLoading(boolean firstPage) {
        // For later pages the footer shows its loading state (option 2); the full loading view is
        // used for the first page or after a first-page failure left it in state 2.
        if (!firstPage && loadingView.getState() != 2) {
            footerView.setFooterViewOptions(2);
        } else{
            loadingView.setLoadingState(1);
        }
    }

    @Override
    public void onLoadResult(boolean firstPage, int errorCode, long cost) {
        if (firstPage) {
            // After a failed first page the loading view is set to state 2 so onClick can retry.
            controller.finishLoad();
            loadingView.setLoadingState(2);
            if (firstReport) {
                firstReport = false;
                StatsReporter.reportGamesLoadFailed(context, makeRequestId(pid), cost, errorCode);
            }
        } else{
            // Failure on a later page shows the footer end text and thereby stops automatic
            // paging.
            footerView.setFooterViewOptions(3);
        }
    }

    @Override
    public void onFirstLoad(boolean firstPage, long cost) {
        if (firstPage) {
            // The first successful page shows the list and moves the loading view to state 0.
            controller.finishLoad();
            listView.setVisibility(View.VISIBLE);
            loadingView.setLoadingState(0);
            if (firstReport) {
                firstReport = false;
                StatsReporter.reportGamesLoaded(context, makeRequestId(pid), cost);
            }
        }
        // Each successful page returns the footer to its pull-up tip.
        footerView.setFooterViewOptions(0);
    }

    @Override
    public void showItems(List<AdItem> items) {
        // Each batch goes to the header first: fillItems from 1 when empty or appendItems when
        // partly full, and whatever list comes back goes to the adapter; when the header is full
        // it just refreshes, and the full batch is added.
        if (headerLayout.isEmpty()) {
            items = headerLayout.fillItems(1, items);
        } else if (!headerLayout.isFull()) {
            items = headerLayout.appendItems(items);
        } else {
            headerLayout.refresh();
        }
        adapter.addOffers(items);
        // Refreshed so the scroll listener's bottom check sees the new total.
        itemCount = adapter.getCount();
    }

    @Override
    public void onExtraItems(List<AdItem> items) {

    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Only real changes of visibility are handled, tracked in the inherited selected field.
        if (selected != isVisible) {
            selected = isVisible;
            if (isVisible) {
                if (firstLoad) {
                    firstLoad = false;
                    controller.load();
                } else {
                    headerLayout.onVisible();
                }
            } else{
                headerLayout.onHidden();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the loader and clears the adapter and header, then hands the activity to
        // DensityUtils.release.
        controller.destroy();
        adapter.clear();
        headerLayout.destroy();
        DensityUtils.release(getActivity());
    }
}
