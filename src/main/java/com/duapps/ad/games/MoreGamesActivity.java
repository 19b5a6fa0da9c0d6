/*
 * Shows a paged, ranked list of game offers for the sid read from AdConfig. onCreate reads the sid
 * and then calls initViews, which wires up the list, footer and adapter before calling loadOffers.
 * loadOffers starts an OfferLoader with this activity as its OfferWallListener. The loader's
 * callbacks move the full-screen loading view between numbered states and set the footer options,
 * while scrolling to the last row and stopping there requests the next page. Screen and load
 * events are reported with the sid in a Bundle.
 */
package com.duapps.ad.games;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.duapps.ad.R;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.PackageInstallHandler;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.entity.strategy.AdItem;
import com.duapps.ad.offerwall.OfferLoader;
import com.duapps.ad.offerwall.ui.LoadingView;
import com.duapps.ad.offerwall.ui.OfferWallListener;
import com.duapps.ad.offerwall.ui.PullUpForMore;

import java.util.ArrayList;
import java.util.List;

/**
 * More games list UI Activity
 */
public class MoreGamesActivity extends Activity implements View.OnClickListener, OfferWallListener {

    private static final String TAG = MoreGamesActivity.class.getSimpleName();

    /**
     * The same list instance is handed to the adapter, whose addOffers and clear change it in
     * place.
     */
    private ArrayList<AdItem> mGames = new ArrayList<>();

    private ListView mListView;
    private PullUpForMore mFooterView;
    private MoreGamesAdapter mAdapter;
    private ImageView mBackView;
    private LoadingView mLoadingView;
    /**
     * Number of data rows from the top through the bottom of the visible range, excluding header
     * and footer views.
     */
    private int mLastVisiblePosition = 0;

    /**
     * Adapter count after the last showItems; the scroll listener compares it with
     * mLastVisiblePosition.
     */
    private int mItemCount = 0;
    private OfferLoader mLoader;

    /**
     * Stays 0 when nothing is configured, in which case no loader is ever created.
     */
    private int sid = 0;

    private void reportEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putInt("sid", sid);
        PackageInstallHandler.reportBundle(name, bundle);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.duapps_ad_more_games_lv);
        mLoadingView = (LoadingView) findViewById(R.id.duapps_ad_offer_wall_loading);
        mBackView = (ImageView) findViewById(R.id.duapps_ad_offer_wall_header_back_iv);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFooterView = (PullUpForMore) LayoutInflater.from(this).inflate(R.layout.duapps_ad_offer_wall_load_more_footer, mListView, false);
        mAdapter = new MoreGamesAdapter(this, mGames);
        // Adds 10 to every position the adapter reports or stores on ad data; row 0 is reported as
        // 10.
        mAdapter.setPositionOffset(10);
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with firstVisibleItem 5, 6 visible views, no headers and one
                // footer, the result is 5 + 6 - 1 = 10. That equals mItemCount when the tenth and
                // last row is on screen.
                mLastVisiblePosition = firstVisibleItem + visibleItemCount - (mListView.getHeaderViewsCount() + mListView.getFooterViewsCount());
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when the last row has been reached and the scrolling has come to
                // rest.
                if (mLastVisiblePosition == mItemCount) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Footer option 3 is set by showNoMore and by a failed later page; while
                        // it holds, no further pages are requested.
                        if (mFooterView.getFooterViewOptions() == 3) {
                            return;
                        }
                        // Asks for the page after the loader's current one. This assumes mLoader
                        // exists; it is created only when sid is non-zero.
                        mLoader.loadPage(mLoader.currentPage + 1);
                        reportEvent("mgloadmore");
                    }
                }
            }
        });
        mLoadingView.setOnClickListener(this);
        loadOffers();
    }

    private void loadOffers() {
        mLoadingView.setLoadingState(1);
        if (sid != 0) {
            ToolboxLog.logDebug(TAG, "to load data sid " + sid);
            // The activity serves as both the Context and the listener that receives every load
            // callback.
            mLoader = new OfferLoader(sid, this, this);
            mLoader.load();
        } else {
            reportEvent("mgnosid");
            // Without a sid, the loading view goes straight to state 2.
            mLoadingView.setLoadingState(2);
        }
    }

    @Override
    public void showNoMore() {
        mFooterView.setFooterViewOptions(3);
    }

    @Override
    public void showItems(List<AdItem> list) {
        // Appends to the shared list and refreshes mItemCount, so the end-of-list check in the
        // scroll listener uses the new size.
        mAdapter.addOffers(list);
        mItemCount = mAdapter.getCount();
    }

    @Override
    public void showLoading(boolean firstPage) {
        // Footer option 2 is used only for a later page while the loading view is not in state 2.
        // Every other case puts the full-screen loading view back to state 1.
        if (!firstPage && mLoadingView.getState() != 2) {
            mFooterView.setFooterViewOptions(2);
        } else {
            mLoadingView.setLoadingState(1);
        }
    }

    @Override
    public void onLoadResult(boolean firstPage, int errorCode, long time) {
        if (firstPage) {
            // A first page that finished without offers ends the load and puts the loading view in
            // state 2, which onClick treats as a cue to retry.
            mLoader.finishLoad();
            mLoadingView.setLoadingState(2);
        } else {
            // A failed later page sets option 3, which also stops further load-more attempts.
            mFooterView.setFooterViewOptions(3);
        }
    }

    @Override
    public void onFirstLoad(boolean firstPage, long duration) {
        if (firstPage) {
            mLoader.finishLoad();
            // The list is shown only when the first page brings offers, and the loading view then
            // moves to state 0.
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setLoadingState(0);
        }
        // The footer is reset to option 0 after every page that brought offers, first or later.
        mFooterView.setFooterViewOptions(0);
    }

    @Override
    public void onExtraItems(List<AdItem> list) {

    }

    @Override
    public void onItemReport(int mPosition, long impressionTime) {

    }

    @Override
    public void onClick(View v) {
        if (v == mLoadingView) {
            // Tapping in state 2 retries the load. Any other tap shows state 1 and then switches
            // to state 3 three seconds later.
            if (mLoadingView.getState() == 2 && mLoader != null) {
                mLoader.load();
            } else {
                mLoadingView.setLoadingState(1);
                mLoadingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Guards the delayed runnable, which runs three seconds after the tap.
                        if (null != mLoadingView) {
                            mLoadingView.setLoadingState(3);
                        }
                    }
                }, 3000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.duapps_ad_more_games);

        // Read before initViews, because loadOffers, which initViews calls, depends on sid.
        sid = AdConfig.getMoreGamesSid(this);

        initViews();
        reportEvent("mgshow");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoader != null) {
            // Releases the loader, and the adapter clear below empties the list it shares with
            // this activity.
            mLoader.destroy();
        }
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

}
