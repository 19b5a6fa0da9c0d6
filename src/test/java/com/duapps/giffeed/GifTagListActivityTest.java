package com.duapps.giffeed;

import static com.duapps.giffeed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daldato.dxservice.core.EventService;
import com.daldato.dxservice.core.StatsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * One tag's GIF list, and the feed events its screen reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GifTagListActivityTest {

    @Rule
    public final FeedTestSupport feed = new FeedTestSupport();

    @After
    public void tearDown() {
        FeedGlobals.setCurrentActivity(null);
    }

    private static Intent tagIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), GifTagListActivity.class)
                .putExtra("tag_id", 1).putExtra("tag_name", "cats").putExtra("from", "tab");
    }

    @Test
    public void showsTheTagsGifsPageByPage() {
        GifTagListActivity activity = Robolectric.buildActivity(GifTagListActivity.class, tagIntent())
                .setup().get();
        assertEquals("CATS", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        waitFor("first page", () -> grid.getAdapter().getItemCount() == 19);
        grid.scrollBy(0, 100000);
        waitFor("second page", () -> grid.getAdapter().getItemCount() == 21);
        assertTrue(feed.server.getRequests().get(0)
                .startsWith("/portal/gif/listByTag.do?tagId=1&pageNumber=0&pageSize=19&locale="));
        assertTrue(feed.server.getRequests().stream()
                .anyMatch(r -> r.startsWith("/portal/gif/listByTag.do?tagId=1&pageNumber=2&pageSize=19")));
    }

    @Test
    public void feedEventsReachTheEventServiceAndTheListener() throws Exception {
        List<String> heard = new ArrayList<>();
        FeedGlobals.setCurrentActivity(new FeedGlobals.EventListener() {
            @Override
            public void onEvent(String category, String action, String label) {
                heard.add(category + "/" + action + "/" + label);
            }

            @Override
            public void onEventWithValue(String category, String action, String label, long duration) {
                heard.add(category + "/" + action + "/" + label + "=" + duration);
            }
        });
        ActivityController<GifTagListActivity> controller =
                Robolectric.buildActivity(GifTagListActivity.class, tagIntent()).setup();
        controller.pause().stop();

        assertTrue(heard.toString(), heard.contains("gif_feed_sdk/gifsdk_tag_show/tab_1_cats"));
        assertTrue(heard.toString(), heard.stream().anyMatch(e -> e.startsWith("gif_feed_sdk/gifsdk_use_time/tag=")));
        List<StatsService.Event> events = EventService.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        StatsService.Event last = events.get(events.size() - 1);
        assertEquals("gif_feed_sdk", last.type);
        JSONObject data = last.data;
        assertEquals("gifsdk_use_time", data.getString("action"));
        assertEquals("tag", data.getString("label"));
    }
}
