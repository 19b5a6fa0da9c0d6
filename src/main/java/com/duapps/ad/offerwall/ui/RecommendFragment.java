/*
 * Recommended-offers tab: a list with a header block and a load-more footer, fed by an OfferLoader
 * through the OfferWallListener callbacks. Loading starts the first time the tab becomes visible.
 * Later pages load when the list is scrolled to its last offer and comes to rest, unless the
 * footer is in option 3. Incoming items pass through the header's fill or append methods, and what
 * those return is added to the list adapter. At most one load report is sent per fragment, guarded
 * by reportPending, which consumeFirstLoad can also claim.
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
import com.duapps.ad.offerwall.OfferLoader;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.ClickTracker;
import com.duapps.ad.stats.StatsReporter;
import com.duapps.ad.internal.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐页
 *
 * */
public class RecommendFragment extends BaseOfferFragment implements android.view.View.OnClickListener, OfferWallListener {

    private ListView listView;

    private PullUpForMore footer;

    private LoadingView loadingView;

    private HeaderLayout headerLayout;

    /**
     * Index just past the last visible offer row, with header and footer rows excluded; compared
     * with itemCount to detect the end of the list.
     */
    private int lastVisible = 0;

    private int itemCount = 0;

    private OfferLoader loader;

    private OfferListAdapter adapter;

    private ClickTracker clickTracker;

    private ArrayList<AdItem> offerList = new ArrayList<AdItem>();
    private boolean firstLoad = true;
    /**
     * Cleared by whichever of the load callbacks or consumeFirstLoad runs first; the others then
     * skip reporting.
     */
    private boolean reportPending = true;

    private void setupViews(View main, LayoutInflater inflater) {
        listView = (ListView) main.findViewById(R.id.duapps_ad_offer_wall_lv);
        loadingView = (LoadingView) main.findViewById(R.id.duapps_ad_offer_wall_loading);
        // header & footer
        headerLayout = (HeaderLayout) inflater.inflate(R.layout.duapps_ad_offer_wall_fragment_header_container, listView, false);
        footer = (PullUpForMore) inflater.inflate(R.layout.duapps_ad_offer_wall_load_more_footer, listView, false);
        adapter = new OfferListAdapter(context, offerList, pid);
        // Exposure positions for this tab start at 11, so row 0 is reported as 11.
        adapter.setPositionOffset(11);
        listView.addHeaderView(headerLayout);
        listView.addFooterView(footer);
        listView.setAdapter(adapter);

        // Posted so focus and selection run after the current main-thread work instead of during
        // view setup.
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
                // List positions include the header row, so it is subtracted, and the count check
                // drops footer taps. Example: with one header, a tap at position 3 opens offer 2.
                if (position >= listView.getHeaderViewsCount()) {
                    int pos = position - listView.getHeaderViewsCount();
                    if (pos < adapter.getCount()) {
                        AdItem offer = adapter.getOffer(pos);
                        if (offer instanceof AppOffer) {
                            // The tracker is created on the first offer click and reused after
                            // that.
                            if (clickTracker == null) {
                                clickTracker = new ClickTracker(context);
                            }
                            clickTracker.report(new ClickEvent(((AppOffer) offer).getAdData(), "offerwall"));
                        }
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 0 with 6 visible rows, 1 header and 1 footer gives 6 - 2
                // = 4.
                lastVisible = firstVisibleItem + visibleItemCount - (listView.getHeaderViewsCount() + listView.getFooterViewsCount());
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Requires the last offer row to be visible, scrolling to have stopped, and the
                // footer not to be in option 3. Option 3 is set by showNoMore, onItemReport and
                // onLoadResult for later pages.
                if (lastVisible == itemCount) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (footer.getFooterViewOptions() != 3) {
                            loader.loadPage(loader.currentPage + 1);
                        }
                    }
                }
            }
        });
        loadingView.setOnClickListener(this);
    }

    private int requestId(int offerId) {
        // Example: pid 7 gives 7001.
        return offerId * 1000 + 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.duapps_ad_offer_wall_recommend_layout, container, false);
        setupViews(mainView, inflater);
        // Built after setupViews, because the loader's callbacks touch the views set up there.
        loader = new OfferLoader(requestId(pid), pid, this, context);
        return mainView;
    }

    @Override
    public void showNoMore() {
        footer.setFooterViewOptions(3);
    }

    @Override
    public void onItemReport(int reportType, long timeInMills) {
        if (reportPending) {
            reportPending = false;
            StatsReporter.reportLoadError(context, requestId(pid), timeInMills, reportType);
        }
        // Shows the list and sets the footer to option 3, so scrolling no longer requests pages.
        listView.setVisibility(View.VISIBLE);
        loadingView.setLoadingState(0);
        footer.setFooterViewOptions(3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showItems(List<AdItem> items) {
        // The header takes items first: an empty header is filled from index 0, a partly filled
        // one is topped up, and when it is full every item goes to the adapter.
        if (headerLayout.isEmpty()) {
            items = headerLayout.fillItems(0, items);
        } else if (!headerLayout.isFull()) {
            items = headerLayout.appendItems(items);
        }
        adapter.addOffers(items);
        // The scroll listener compares lastVisible against this count to detect the last row.
        itemCount = adapter.getCount();
    }

    @Override
    public void showLoading(boolean firstPage) {
        // Uses the full loading view for the first page or for a retry after state 2; later pages
        // show footer option 2 instead.
        if (firstPage || loadingView.getState() == 2) {
            loadingView.setLoadingState(1);
        } else {
            footer.setFooterViewOptions(2);
        }
    }

    @Override
    public void onLoadResult(boolean firstPage, int statusCode, long timeInMills) {
        if (firstPage) {
            // For a first-page result, the loading view is set to state 2, which enables the
            // tap-to-reload in onClick.
            loader.finishLoad();
            loadingView.setLoadingState(2);
            if (reportPending) {
                reportPending = false;
                StatsReporter.reportLoadError(context, requestId(pid), timeInMills, statusCode);
            }
        } else {
            footer.setFooterViewOptions(3);
        }
    }

    @Override
    public void onFirstLoad(boolean firstPage, long timeInMills) {
        if (firstPage) {
            loader.finishLoad();
            listView.setVisibility(View.VISIBLE);
            loadingView.setLoadingState(0);
            if (reportPending) {
                reportPending = false;
                StatsReporter.reportLoadSuccess(context, requestId(pid), timeInMills);
            }
        }

        // Runs for first and later pages alike, resetting the footer to option 0 so scrolling can
        // request more.
        footer.setFooterViewOptions(0);
    }

    @Override
    public void onExtraItems(List<AdItem> items) {
        if (headerLayout.isEmpty()) {
            headerLayout.fillExtraItems(0, items);
        } else {
            headerLayout.appendExtraItems(items);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Acts only on a change, so a repeated call with the same value does nothing.
        if (this.selected != visible) {
            this.selected = visible;
            if (visible) {
                // The first showing starts the initial load; later showings only tell the header
                // it is visible.
                if (firstLoad) {
                    firstLoad = false;
                    loader.load();
                } else {
                    headerLayout.onVisible();
                }
            } else {
                headerLayout.onHidden();
            }
        }
    }

    /**
     * 仅在首次调用且仍在加载时返回true
     */
    public boolean consumeFirstLoad() {
        boolean ret = false;
        if (reportPending) {
            reportPending = false;
            // Taking reportPending here also stops the load callbacks from sending their own
            // report later.
            if (loadingView.getState() == 1) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loader, empties the adapter together with the shared offerList, and destroys
        // the header.
        loader.destroy();
        adapter.clear();
        headerLayout.destroy();
        DensityUtils.release(getActivity());
    }

    @Override
    public void onClick(View v) {
        if (v == loadingView) {
            // Only reloads in state 2, which onLoadResult sets after a first-page result.
            if (loadingView.getState() == 2) {
                loader.load();
            }
        }
    }
}
