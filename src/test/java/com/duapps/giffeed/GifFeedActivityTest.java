package com.duapps.giffeed;

import static com.duapps.giffeed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.duapps.giffeed.adapter.GifFeedAdapter;
import com.duapps.giffeed.adapter.TabPagerAdapter;
import com.duapps.giffeed.fragment.GifFeedFragment;
import com.duapps.giffeed.stats.FeedPreferences;
import com.duapps.giffeed.view.LoopPlayGridGifView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The feed's main screen against the local feed server: tabs, trending pages, auto-play, the
 * offline view and a category tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GifFeedActivityTest {

    @Rule
    public final FeedTestSupport feed = new FeedTestSupport();

    private static View pageView(GifFeedActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        return ((TabPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private List<String> trendingRequests() {
        return feed.server.getRequests().stream().filter(r -> r.contains("/listTrendingPics.do"))
                .collect(Collectors.toList());
    }

    @Test
    public void trendingShowsCategoryTabsAndPagesToTheLastPage() {
        GifFeedActivity activity = Robolectric.buildActivity(GifFeedActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        waitFor("category tabs", () -> tabs.getTabCount() == 3);
        assertEquals("Trending", tabs.getTabAt(0).getText());
        assertEquals("Animals", tabs.getTabAt(1).getText());
        assertEquals("Sports", tabs.getTabAt(2).getText());

        RecyclerView grid = pageView(activity, 0).findViewById(R.id.recycler_view);
        waitFor("first page", () -> grid.getAdapter().getItemCount() == 19);
        grid.scrollBy(0, 100000);
        waitFor("second page", () -> grid.getAdapter().getItemCount() == FeedTestSupport.GIF_COUNT);
        // The first answer is page 1, so the next request asks for page 2; that page holds the
        // last 6 of 25 GIFs (2 * 19 > 25), so scrolling on asks for nothing more.
        grid.scrollBy(0, -100);
        grid.scrollBy(0, 100000);
        waitFor("idle", () -> true);
        List<String> requests = trendingRequests();
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).contains("pageNumber=0&pageSize=19"));
        assertTrue(requests.get(1).contains("pageNumber=2&pageSize=19"));
    }

    @Test
    public void refreshAfterTheLastPageLoadsTheNextPagesAgain() {
        GifFeedActivity activity = Robolectric.buildActivity(GifFeedActivity.class).setup().get();
        RecyclerView grid = pageView(activity, 0).findViewById(R.id.recycler_view);
        waitFor("first page", () -> grid.getAdapter().getItemCount() == 19);
        grid.scrollBy(0, 100000);
        waitFor("last page", () -> grid.getAdapter().getItemCount() == FeedTestSupport.GIF_COUNT);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        ((GifFeedFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(0)).onRefresh();
        waitFor("refreshed first page", () -> grid.getAdapter().getItemCount() == 19);
        grid.scrollBy(0, -100000);
        grid.scrollBy(0, 100000);
        waitFor("last page after refresh", () -> grid.getAdapter().getItemCount() == FeedTestSupport.GIF_COUNT);
    }

    @Test
    public void playButtonSwitchesAutoPlayOfTheVisibleGifs() {
        GifFeedActivity activity = Robolectric.buildActivity(GifFeedActivity.class).setup().get();
        RecyclerView grid = pageView(activity, 0).findViewById(R.id.recycler_view);
        waitFor("first GIF", () -> firstGif(grid) != null);
        // No Wi-Fi and no saved choice: GIFs stay still.
        assertFalse(firstGif(grid).isRunning());

        View play = activity.findViewById(R.id.iv_play_btn);
        play.performClick();
        assertEquals(1, FeedPreferences.getAutoPlayState());
        assertTrue(firstGif(grid).isRunning());

        play.performClick();
        assertEquals(0, FeedPreferences.getAutoPlayState());
        assertFalse(firstGif(grid).isRunning());
    }

    private static GifDrawable firstGif(RecyclerView grid) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
        if (!(holder instanceof GifFeedAdapter.GifViewHolder)) {
            return null;
        }
        Drawable drawable = ((GifFeedAdapter.GifViewHolder) holder).gifView.getDrawable();
        return drawable instanceof GifDrawable ? (GifDrawable) drawable : null;
    }

    @Test
    public void withoutNetworkShowsRetryThatLoadsTheFeed() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GifFeedActivity activity = Robolectric.buildActivity(GifFeedActivity.class).setup().get();
        View retry = activity.findViewById(R.id.retry_btn);
        assertNotNull(retry);
        assertTrue(feed.server.getRequests().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        RecyclerView grid = pageView(activity, 0).findViewById(R.id.recycler_view);
        waitFor("feed after retry", () -> tabs.getTabCount() == 3 && grid.getAdapter().getItemCount() == 19);
        assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());
    }

    @Test
    public void categoryTabShowsTagRowsAndSeeAllOpensTheTag() {
        GifFeedActivity activity = Robolectric.buildActivity(GifFeedActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        waitFor("category tabs", () -> tabs.getTabCount() == 3);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        RecyclerView rows = pageView(activity, 1).findViewById(R.id.recycler_view);
        waitFor("tag rows", () -> rows.getAdapter().getItemCount() == 2
                && rows.findViewHolderForAdapterPosition(1) != null);
        assertTrue(feed.server.getRequests().stream()
                .anyMatch(r -> r.contains("/listByCategory.do?categoryId=1&pageNumber=0&pageSize=20")));

        View cats = rows.findViewHolderForAdapterPosition(0).itemView;
        View dogs = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(4, ((LoopPlayGridGifView) cats.findViewById(R.id.loop_gif_view)).getChildCount());
        assertEquals(View.VISIBLE, cats.findViewById(R.id.tv_see_all).getVisibility());
        assertEquals(3, ((LoopPlayGridGifView) dogs.findViewById(R.id.loop_gif_view)).getChildCount());
        assertEquals(View.GONE, dogs.findViewById(R.id.tv_see_all).getVisibility());

        cats.findViewById(R.id.tag_header_layout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifTagListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("tag_id", 0));
        assertEquals("cats", opened.getStringExtra("tag_name"));
    }
}
