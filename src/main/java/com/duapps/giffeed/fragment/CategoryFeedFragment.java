/*
 * Shows one category's GIFs in a vertical list, fetched from the listByCategory endpoint as JSON
 * arrays. onCreateView builds the list and a fresh item list shared with CategoryListAdapter, then
 * asks the base class to load. loadData uses the loading flag to avoid overlapping requests, and
 * the response parses and appends items, then notifies the adapter. Playback start and stop walk
 * the visible rows, whose range is kept in firstVisible and lastVisible by the scroll listener and
 * by saveVisibleRange.
 */
package com.duapps.giffeed.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.duapps.giffeed.adapter.CategoryListAdapter;
import com.duapps.giffeed.stats.ApiUrlBuilder;
import com.duapps.giffeed.R;
import com.duapps.giffeed.model.GifItem;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFeedFragment extends BaseFeedFragment implements SwipeRefreshLayout.OnRefreshListener  {
    private static final String TAG = "BaseFeedFragment";

    private RecyclerView recyclerView;
    private CategoryListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ViewStub noDataStub;
    /**
     * First and last visible adapter positions, refreshed on every scroll and before each playback
     * walk.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    private List<GifItem> items;
    private LinearLayoutManager layoutManager;

    private int pageNumber = 0;
    /**
     * True while a request is queued; both response callbacks clear it.
     */
    private boolean loading = false;


    /**
     * Parses each array entry into a GifItem and keeps only those with a non-empty media URL;
     * entries that fail to parse are logged and skipped. New items are appended after the existing
     * ones and only that range is notified, e.g. 20 items already shown and 18 kept from the
     * response gives an insert of 18 starting at 20. If the list is still empty afterward, the
     * no-data view is shown instead.
     */
    private void appendItems(JSONArray response) {
        if (response == null) {
            showNoData();
            return;
        }
        List<GifItem> newItems = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject itemObject = response.getJSONObject(i);
                GifItem item = new GifItem(itemObject);
                if (item.getMediaUrl() != null && !item.getMediaUrl().isEmpty()) {
                    newItems.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int startNumber = items.size();
        items.addAll(newItems);
        if (items.isEmpty()) {
            showNoData();
        } else {
            adapter.notifyItemRangeInserted(startNumber, items.size() - startNumber);
        }
    }

    private void showRefreshing() {
        if (swipeRefresh != null) {
            // Posted rather than called directly, so the spinner is set later from the UI thread's
            // message queue.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    private void saveVisibleRange() {
        firstVisible = layoutManager.findFirstVisibleItemPosition();
        lastVisible = layoutManager.findLastVisibleItemPosition();
    }

    public static CategoryFeedFragment newInstance(Bundle bundle) {
        CategoryFeedFragment fragment = new CategoryFeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The request is tagged with the title, so onDestroy() can cancel it through
     * RequestManager.cancelRequests(title).
     */
    private void loadPage(int pageNumber) {
        ApiUrlBuilder builder = new ApiUrlBuilder();
        builder.initPath("/listByCategory.do");
        builder.appendParam("categoryId", "" + feedId);
        builder.appendParam("pageNumber", "" + pageNumber);
        // Each request asks for 20 items from the category given by feedId, with the device locale
        // string.
        builder.appendParam("pageSize", "20");
        builder.appendParam("locale", CommonUtil.getLocaleString(getActivity()));
        String url = builder.build();
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "onResponse" + response.toString());
                appendItems(response);
                loading = false;
                hideRefreshing();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse:" + error.getMessage());
                loading = false;
                showNoData();
                hideRefreshing();
            }
        });
        // Marked before queuing so that another loadData call returns without a duplicate request
        // until a callback clears it.
        loading = true;
        RequestManager.addRequestWithTag(getActivity().getApplicationContext(), request, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DuLog.info(TAG, "onCreateViewtitle:" + title);
        View view;
        view = inflater.inflate(R.layout.category_fragment_layout, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        noDataStub = (ViewStub) view.findViewById(R.id.no_data_view_stub);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // A new list for each view; the adapter holds this same list, so appendItems changes it
        // and then notifies the adapter.
        items = new ArrayList<>();
        adapter = new CategoryListAdapter(getActivity(), items, title);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(TAG, "onScrollStateChangednewState:" + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisible = layoutManager.findFirstVisibleItemPosition();
                lastVisible = layoutManager.findLastVisibleItemPosition();
            }
        });
        // Must be set before tryLoadData, or the first load would wait for the next visibility
        // change even if the page is already visible.
        viewCreated=true;
        tryLoadData();
        return view;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from newInstance; the category id goes into the request, and the
        // title tags requests and logs.
        feedId = getArguments().getInt("id");
        title = getArguments().getString("title");
        DuLog.info(TAG, "onCreatetitle:" + title);
    }

    @Override
    public void loadData(boolean silent) {
        Log.i(TAG, "onCreateViewtitle:" + title);
        if(silent){
            showRefreshing();
        }
        if (!CommonUtil.isNetworkActive(getActivity().getApplicationContext())) {
            hideRefreshing();
        } else {
            if (!loading) {
                loadPage(pageNumber);
            }
        }
    }

    @Override
    public void stopPlaying() {
        if (adapter != null) {
            // Reads the range fresh from the layout manager so the walk covers the rows on screen
            // now.
            saveVisibleRange();
            for (int position = firstVisible; position <= lastVisible; position++) {
                CategoryListAdapter.CategoryViewHolder holder = (CategoryListAdapter.CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                // Positions without a laid-out holder return null and are skipped.
                if (holder != null && holder.gifView != null) {
                    holder.gifView.stop();
                }
            }
        }
    }


    public void showNoData() {
        // A ViewStub can inflate only once; a second call throws, lands in the catch and only
        // logs, while the first inflated view stays.
        try {
            noDataStub.inflate();
        } catch (Exception e) {
            DuLog.error(TAG, "show no data view exception");
        }
    }


    public void hideRefreshing() {
        if (swipeRefresh != null) {
            // After a 500 ms delay this stops the spinner and also disables the pull gesture for
            // this list.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    swipeRefresh.setEnabled(false);
                }
            }, 500);

        }
    }

    @Override
    public void startPlaying() {
        if (adapter != null) {
            // Same walk as stopPlaying, but starting each visible row's GIF view.
            saveVisibleRange();
            for (int position = firstVisible; position <= lastVisible; position++) {
                CategoryListAdapter.CategoryViewHolder holder = (CategoryListAdapter.CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.gifView != null) {
                    holder.gifView.start();
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DuLog.info(TAG, "onDestroyViewtitle:" + title);
        // Clearing both flags makes tryLoadData load again once a new view is created and the page
        // is visible.
        dataLoaded = false;
        viewCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests queued under this title tag.
        RequestManager.cancelRequests(title);
    }
}
