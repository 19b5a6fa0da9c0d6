/*
 * Shows a two-column staggered grid of GIFs, either trending ones or those for one tag depending
 * on the "from" argument, loaded page by page from a JSON object holding pics, adblocks,
 * pageNumber and totalCount. loadData restarts at the first page, and loadMore, triggered by the
 * scroll listener near the bottom, asks for the next one. Both check the shared loading flag, so
 * only one request is queued at a time. appendPage replaces the list on the first page and appends
 * otherwise, inserting an ad when one is available, and the callbacks update pageNumber and
 * noMoreData.
 */
package com.duapps.giffeed.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.duapps.giffeed.ad.AdData;
import com.duapps.giffeed.ad.FeedManager;
import com.duapps.giffeed.adapter.GifFeedAdapter;
import com.duapps.giffeed.R;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;
import com.duapps.giffeed.model.AdItem;
import com.duapps.giffeed.model.GifInfo;
import com.duapps.giffeed.stats.ApiUrlBuilder;
import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.stats.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class GifFeedFragment extends BaseFeedFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static int spanCount = 2;
    private static int firstPage = 0;
    /**
     * Value of the "from" argument: "from_main_feed" picks the trending endpoint and
     * "from_tag_list" adds the tagId parameter.
     */
    private String source;
    private int tagId;
    private RecyclerView recyclerView;
    private GifFeedAdapter adapter;
    private ViewStub noDataStub;
    private View noDataView;
    private SwipeRefreshLayout swipeRefresh;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Smallest first and largest last visible position across all spans, -1 until first computed.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    private boolean loading = false;
    private int pageNumber = firstPage;
    /**
     * Set once the response's pageNumber times 19 exceeds totalCount; loadData clears it.
     */
    private boolean noMoreData = false;
    private List<GifInfo> items = new ArrayList<>();
    /**
     * Time of the last offline toast, so that toast appears at most once every two seconds.
     */
    private long lastToastTime;


    /**
     * Reads the ad position from the first entry of adblocks and inserts an ad there when
     * FeedManager has one and the page is not empty. A position past the end appends instead, e.g.
     * with 19 items position 5 goes to index 5 and position 30 goes to index 19. An empty adblocks
     * array makes getInt throw JSONException, which is logged and leaves the list unchanged.
     */
    private List<GifInfo> insertAd(List<GifInfo> items, JSONArray adArray) {
        if (adArray != null) {
            int position = 0;
            try {
                position = adArray.getInt(0);
                AdData adData = FeedManager.getInstance().getAd();
                Log.i("GifFeedTestAd", "try to insert ad to listad==null" + (adData == null));
                if (adData != null && !items.isEmpty()) {
                    Log.i("GifFeedTestAd", "insert ad to list position:" + position + ",list size:" + items.size());
                    if (position <= items.size()) {
                        items.add(position, new AdItem(adData));
                    } else {
                        items.add(items.size(), new AdItem(adData));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Builds a new GifInfo list from the array, skipping entries that fail to parse; a null or
     * empty array gives an empty list.
     */
    private List<GifInfo> parseItems(JSONArray response) {
        List<GifInfo> items = new ArrayList<>();
        if (response != null && response.length() > 0) {
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject itemObject = response.getJSONObject(i);
                    items.add(new GifInfo(itemObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    private void appendPage(JSONObject result) {
        JSONArray response = result.optJSONArray("pics");
        // && binds tighter than ||, so the page is applied when it has pics or when items are
        // already shown; with neither, the no-data view appears.
        if (response != null && response.length() != 0 || !this.items.isEmpty()) {
            hideNoData();
            JSONArray adArray = result.optJSONArray("adblocks");
            int startNumber;
            List<GifInfo> newItems = parseItems(response);
            insertAd(newItems, adArray);
            // The first page replaces everything with a full refresh; later pages append and
            // notify only the inserted range.
            if (pageNumber == firstPage) {
                items.clear();
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
            } else {
                startNumber = items.size();
                items.addAll(newItems);
                adapter.notifyItemRangeInserted(startNumber, items.size() - startNumber);
            }
            // The page number comes from the response and becomes 0 when the field is missing.
            pageNumber = result.optInt("pageNumber");
        } else {
            showNoData();
        }
    }

    private boolean isFromTagList() {
        return "from_tag_list".equals(source);
    }

    private boolean isFromMainFeed() {
        return "from_main_feed".equals(source);
    }

    /**
     * Staggered grids report one visible position per span, so each array gets a slot per column,
     * and they are reduced to one range for the playback loops and the load-more check.
     */
    private void updateVisiblePositions() {
        int[] firstPositions = new int[layoutManager.getSpanCount()];
        int[] lastPositions = new int[layoutManager.getSpanCount()];
        layoutManager.findFirstVisibleItemPositions(firstPositions);
        layoutManager.findLastVisibleItemPositions(lastPositions);
        firstVisible = CommonUtil.minOf(firstPositions);
        lastVisible = CommonUtil.maxOf(lastPositions);
        DuLog.info("GifFeedFragment", "updateVisiblePositionfirstPosition:" + firstVisible + "lastPosition:" + lastVisible);
    }


    private void hideNoData() {
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when offline (apart from the throttled toast), when the last page was reached,
     * or while a request is pending. The page number is raised before the request, and the error
     * callback lowers it back.
     */
    private void loadMore() {
        DuLog.info("GifFeedFragment", "loadMoreData");
        if (checkNetwork(false)) {
            if (!noMoreData) {
                if (!loading) {
                    pageNumber++;
                    loadPage(pageNumber);
                    GifFeedTracker.reportLoadMore(getActivity(), isFromMainFeed() ? "trending" : "tag");
                }
            }
        }
    }


    private boolean checkNetwork(boolean silent) {
        boolean connected = false;
        // When offline, any running refresh spinner is stopped; unless silent, a toast is shown if
        // more than 2000 ms have passed since the last one.
        if (!CommonUtil.isNetworkActive(getActivity().getApplicationContext())) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            if (!silent) {
                if (System.currentTimeMillis() - lastToastTime > 2000) {
                    String text = getString(R.string.error_to_connect_network);
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
            }
        } else {
            connected = true;
        }
        return connected;
    }

    public static GifFeedFragment newInstance(Bundle bundle) {
        GifFeedFragment fragment = new GifFeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadPage(final int pageNumber) {
        // The trending endpoint takes no tag; any other source uses listByTag, which gets tagId
        // only when the source is the tag list.
        String apiPath = isFromMainFeed() ? "/listTrendingPics.do" : "/listByTag.do";
        ApiUrlBuilder builder = new ApiUrlBuilder();
        builder.initPath(apiPath);
        if (isFromTagList()) {
            builder.appendParam("tagId", "" + tagId);
        }
        builder.appendParam("pageNumber", "" + pageNumber);
        // Page size 19 here is the same 19 used for the last-page check in onResponse.
        builder.appendParam("pageSize", "19");
        builder.appendParam("locale", CommonUtil.getLocaleString(getActivity()));
        String url = builder.build();
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DuLog.debug("GifFeedFragment", "onResponse" + response.toString());
                appendPage(response);
                // For example, with totalCount 40, page 2 gives 38, which is not over 40, so
                // loading continues; page 3 gives 57 and stops it.
                int totalCount = response.optInt("totalCount");
                // the last page has been reached
                if (response.optInt("pageNumber") * 19 > totalCount) {
                    noMoreData = true;
                }
                loading = false;
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DuLog.debug("GifFeedFragment", "onErrorResponse:" + error.getMessage());
                loading = false;
                // A failed later page undoes the increment from loadMore, e.g. page 3 failing sets
                // the field back to 2, so the next scroll retries page 3. The parameter shadows
                // the field, hence the qualified name.
                if (pageNumber != firstPage) {
                    GifFeedFragment.this.pageNumber = pageNumber - 1;
                }
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // The no-data view appears only when nothing is shown yet; a failed later page
                // leaves the list as it is.
                if (items.isEmpty()) {
                    showNoData();
                }
            }
        });
        // This is set before the request is queued so loadData and loadMore cannot overlap. Both
        // callbacks clear it. The title tag lets onDestroy() cancel the request.
        loading = true;
        RequestManager.addRequestWithTag(getActivity().getApplicationContext(), request, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.feed_fragment_layout, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(this);
        noDataStub = (ViewStub) view.findViewById(R.id.no_data_view_stub);
        String sourceName = isFromMainFeed() ? "trending" : "tag";
        adapter = new GifFeedAdapter(getActivity(), items, sourceName);
        adapter.setTitle(title);
        recyclerView.setAdapter(adapter);
        // The item decoration gets the same span count as the grid.
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spanCount, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new LoadMoreListener());
        // Tag lists get no pull-to-refresh; hideRefreshing here only disables the gesture.
        if (isFromTagList()) {
            hideRefreshing();
        }
        // Loads the first page silently on each view creation, so an offline start shows no toast;
        // this fragment does not wait for tryLoadData.
        loadData(true);
        FeedManager.getInstance().onStart();
        return view;
    }

    @Override
    public void onRefresh() {
        // Not silent, so a pull while offline shows the toast and stops the spinner.
        loadData(false);
        GifFeedTracker.reportRefresh(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id argument is the tag id here; feedId keeps its default.
        tagId = getArguments().getInt("id");
        source = getArguments().getString("from");
        this.title = getArguments().getString("title");
    }


    @Override
    public void loadData(boolean silent) {
        // Restarts from the first page and clears noMoreData, but only when no request is pending,
        // so a refresh during a load-more request does nothing.
        if (checkNetwork(silent)) {
            if (!loading) {
                pageNumber = firstPage;
                noMoreData = false;
                loadPage(pageNumber);
            }

        }
    }

    @Override
    public void stopPlaying() {
        DuLog.info("GifFeedFragment", "stop play gif");
        if (adapter != null) {
            updateVisiblePositions();
            // Other holder types, and drawables that are not a GifDrawable, are skipped by the
            // type checks.
            for (int position = firstVisible; position <= lastVisible; position++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof GifFeedAdapter.GifViewHolder) {
                    Drawable drawable = ((GifFeedAdapter.GifViewHolder) holder).gifView.getDrawable();
                    if (drawable != null) {
                        if (drawable instanceof GifDrawable) {
                            DuLog.info("GifFeedFragment", "gif drawable stop");
                            ((GifDrawable) drawable).stop();
                        }
                    }
                }
            }
        }

    }


    public void showNoData() {
        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
            return;
        }
        try {
            // The inflated view is kept so hideNoData can hide it. Later calls show the same view
            // again instead of inflating.
            noDataView = noDataStub.inflate();
        } catch (Exception e) {
            DuLog.error("GifFeedFragment", "show no data view exception");
        }
    }


    public void hideRefreshing() {
        // Only disables the pull gesture; a spinner that is already running is not stopped here.
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }
    }

    @Override
    public void startPlaying() {
        DuLog.info("GifFeedFragment", "start play gif");
        if (adapter != null) {
            updateVisiblePositions();
            // Mirror of stopPlaying, restarting the GIF drawables in the visible range.
            for (int position = firstVisible; position <= lastVisible; position++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof GifFeedAdapter.GifViewHolder) {
                    Drawable drawable = ((GifFeedAdapter.GifViewHolder) holder).gifView.getDrawable();
                    if (drawable != null) {
                        if (drawable instanceof GifDrawable) {
                            DuLog.info("GifFeedFragment", "gif drawable start");
                            ((GifDrawable) drawable).start();
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearHeader();
        }
        // Drops any queued request tagged with this title.
        RequestManager.cancelRequests(title);
    }

    class LoadMoreListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int itemCount = layoutManager.getItemCount();
            updateVisiblePositions();
            // Loads more when scrolling down and the last visible position is within two rows of
            // the end, e.g. with 2 spans and 19 items, lastVisible 15 gives 15 + 4 = 19, which
            // triggers it.
            if (lastVisible + (spanCount * 2) >= itemCount && dy > 0) {
                loadMore();
            }
        }
    }
}
