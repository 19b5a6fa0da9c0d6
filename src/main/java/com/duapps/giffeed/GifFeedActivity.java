/*
 * Main feed screen: a tab strip over a pager whose first page is a fixed trending tab and whose
 * other pages are categories fetched from the server. The fragments and tags lists run in parallel
 * and are shared with TabPagerAdapter, so index i in both describes the same page. The adapter is
 * notified after the lists grow. Play and stop commands go to the fragment at currentPosition,
 * which onPageSelected keeps up to date. Without an active network at creation, an error view with
 * a retry button is inflated, and a later successful category response hides it.
 */
package com.duapps.giffeed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.duapps.giffeed.ad.FeedManager;
import com.duapps.giffeed.adapter.TabPagerAdapter;
import com.duapps.giffeed.fragment.BaseFeedFragment;
import com.duapps.giffeed.fragment.CategoryFeedFragment;
import com.duapps.giffeed.fragment.GifFeedFragment;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;
import com.duapps.giffeed.model.Tag;
import com.duapps.giffeed.stats.ApiUrlBuilder;
import com.duapps.giffeed.stats.FeedPreferences;
import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.view.DuViewPager;
import com.duapps.screen.recorder.ui.DuTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *    主界面，tab作为切换分类
 */
public class GifFeedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = GifFeedActivity.class.getSimpleName();
	/**
	 * Held by TabPagerAdapter by reference. It must stay the same length as tags and in the same
	 * order, and it only ever grows.
	 */
	private List<BaseFeedFragment> fragments = new ArrayList<>();
	private List<Tag> tags = new ArrayList<>();
	private DuTabLayout tabLayout;
	private DuViewPager viewPager;

	private ImageView playButton;
	private GifFeedFragment trendingFragment;
	private View errorView;
	private ViewStub errorStub;
	/**
	 * Index of the selected page, used to pick the fragment that starts or stops playing. 0 is the
	 * trending tab.
	 */
	private int currentPosition = 0;
	private TabPagerAdapter pagerAdapter;

	/**
	 * Builds a category page, passing the tag's id and name as the "id" and "title" arguments.
	 */
	private BaseFeedFragment createFragment(Tag tag) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", tag.getId());
		bundle.putString("title", tag.getName());
		return CategoryFeedFragment.newInstance(bundle);
	}

	/**
	 * Appends one tag and one fragment for each object in the response. An object that fails to
	 * parse is skipped after its stack trace is printed, so the two lists stay aligned.
	 */
	private void addTags(JSONArray tagList) {
		// Categories already added by an earlier response are kept as they are.
		if (tags.size() > 1) {
			return;
		}
		// A null response leaves only the trending tab, so the tab strip is hidden.
		if (tagList == null) {
			tabLayout.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < tagList.length(); i++) {
			try {
				JSONObject tagObject = tagList.getJSONObject(i);
				Tag tag = new Tag(tagObject);
				tags.add(tag);
				BaseFeedFragment fragment = createFragment(tag);
				fragments.add(fragment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A size of 1 means nothing beyond trending was added, for example from an empty array, so
		// no refresh is made.
		if (tags.size() > 1) {
			tabLayout.setVisibility(View.VISIBLE);
			pagerAdapter.notifyDataSetChanged();
			// Reapplies the custom tab layout to each tab present after the adapter change.
			setupTabIcons();
		}
	}

	/**
	 * The trending tab must be added before the adapter is created and attached, so the pager
	 * starts with one page. Categories are requested only when a network is active.
	 */
	private void initViews() {
		tabLayout = (DuTabLayout) findViewById(R.id.tab_layout);
		viewPager = (DuViewPager) findViewById(R.id.view_pager);
		playButton = (ImageView) findViewById(R.id.iv_play_btn);
		addTrendingTab();
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tags);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
		tabLayout.setTabMode(0);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setIndicatorWidth(getResources().getDimensionPixelOffset(R.dimen.main_tab_indicator_width));
		setupPlayButton();

        // Must be looked up before showErrorView, which inflates it.
        errorStub = (ViewStub) findViewById(R.id.network_error_stub);
        if (CommonUtil.isNetworkActive(this)) {
            loadCategories();
        } else {
			showErrorView();
        }
	}

	/**
	 * Shows the stop icon when CommonUtil.isNetworkAllowed returns true and the play icon
	 * otherwise, matching what BaseActivity.onResume does to playback.
	 */
	private void updatePlayButton() {
		boolean isPlaying = CommonUtil.isNetworkAllowed();
		playButton.setImageResource(isPlaying ? R.drawable.stop : R.drawable.play);
	}

	private void setupPlayButton() {
		updatePlayButton();
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the state: stores 0 or 1 through FeedPreferences.setAutoPlayState, applies
				// it to the current page, swaps the icon and reports the action.
				boolean currentState = CommonUtil.isNetworkAllowed();
				if (currentState) {// playing
					FeedPreferences.setAutoPlayState(0);
					stopPlayback();
					playButton.setImageResource(R.drawable.play);
					GifFeedTracker.reportGifStop(GifFeedActivity.this);
				} else {
					FeedPreferences.setAutoPlayState(1);
                    startPlayback();
                    playButton.setImageResource(R.drawable.stop);
					GifFeedTracker.reportGifPlay(GifFeedActivity.this);
				}
			}
		});
	}

	/**
	 * A ViewStub can be inflated only once, so this runs at most once, from initViews. Every retry
	 * click is reported, whether or not the network is back.
	 */
	private void showErrorView() {
        errorView = errorStub.inflate();
        errorView.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check network active
                if (CommonUtil.isNetworkActive(GifFeedActivity.this)) {
                    // The error view stays visible until the category response arrives; onResponse
                    // hides it.
                    loadCategories();
                    trendingFragment.loadData(false);
                    updatePlayButton();
                } else {
					Toast.makeText(GifFeedActivity.this, R.string.error_to_connect_network, Toast.LENGTH_SHORT).show();
                }
				GifFeedTracker.reportNoInternetRetry(GifFeedActivity.this);
            }
        });
		GifFeedTracker.reportNoInternet(this);
	}

	/**
	 * Trending uses id -1 plus a "from" argument, unlike the category pages. Its fragment is kept
	 * so a retry can reload it.
	 */
	private void addTrendingTab() {
		String title = getString(R.string.trending);
		Tag trendingTag = new Tag(-1, title);
		tags.add(trendingTag);
		Bundle arg = new Bundle();
		arg.putInt("id", trendingTag.getId());
		arg.putString("title", trendingTag.getName());
		arg.putString("from", "from_main_feed");
		trendingFragment = GifFeedFragment.newInstance(arg);
		fragments.add(trendingFragment);
	}

	/**
	 * Requests the category list for the current locale. On success the response goes to addTags
	 * and any shown error view is hidden. A failure only writes a debug log, leaving the trending
	 * tab alone.
	 */
	private void loadCategories() {
		ApiUrlBuilder builder = new ApiUrlBuilder();
		builder.initPath("/listCategories.do");
		builder.appendParam("locale", CommonUtil.getLocaleString(getApplicationContext()));
		String url = builder.build();
		JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				DuLog.debug(TAG, "onResponse" + response.toString());
				addTags(response);
				if (errorView != null) {
					errorView.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DuLog.debug(TAG, "onErrorResponse:" + error.getMessage());
			}
		});
		RequestManager.addRequest(getApplicationContext(), request);
	}

	/**
	 * An exception is logged and ends the loop, so later tabs keep their default view.
	 */
	private void setupTabIcons() {
		try {
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				tabLayout.getTabAt(i).setCustomView(R.layout.gif_feed_tab_item);
			}
		} catch (Exception e) {
			DuLog.error(TAG, e.getMessage());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
	}

	@Override
	protected String getFeedSource() {
		return "main";
	}

	@Override
	void stopPlayback() {
		// Always in range, since fragments never shrinks and page indexes come from it.
		fragments.get(currentPosition).stopPlaying();
	}

	@Override
	void startPlayback() {
		fragments.get(currentPosition).startPlaying();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_feed_layout);
		initViews();
		// The ad provider runs for this activity's lifetime and is stopped in onDestroy.
		FeedManager.getInstance().onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FeedManager.getInstance().onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the icon on every return to the front, after BaseActivity.onResume has applied
		// the state.
		updatePlayButton();
	}
}
