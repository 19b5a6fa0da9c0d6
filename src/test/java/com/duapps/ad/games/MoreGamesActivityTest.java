package com.duapps.ad.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.R;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.offerwall.ui.LoadingView;
import com.duapps.ad.server.LocalAdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
    @Test
    public void serverWithoutGamesShowsRetryStateAndRetryAsksAgain() throws Exception {
        AdTestSupport.resetSingletons();
        LocalAdServer server = new LocalAdServer(0);
        try {
            ToolboxCacheManager.setServerUrl(server.getUrl());
            AdConfig.saveConfigs(RuntimeEnvironment.getApplication(), new JSONObject().put("moreGamesSid", 7));
            MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
            LoadingView loading = activity.findViewById(R.id.duapps_ad_offer_wall_loading);

            AdTestSupport.await(() -> loading.getState() == 2);
            String request = server.getRequests().get(0);
            assertTrue(request, request.startsWith("/wall?") && request.contains("&sid=7&sType=offerwall"));

            loading.performClick();
            assertEquals(1, loading.getState());
            AdTestSupport.await(() -> loading.getState() == 2 && server.getRequests().size() == 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void tappedGameOpensItsPageAndIsTrackedWithItsPoints() throws Exception {
        AdTestSupport.resetSingletons();
        LocalAdServer server = new LocalAdServer(0);
        try {
            ToolboxCacheManager.setServerUrl(server.getUrl());
            AdConfig.saveConfigs(RuntimeEnvironment.getApplication(), new JSONObject().put("moreGamesSid", 7));
            server.setOffers("/wall", new JSONArray()
                    .put(new JSONObject().put("title", "Puzzle").put("pkg", "com.example.puzzle"))
                    .put(new JSONObject().put("title", "Racer").put("pkg", "com.example.racer")
                            .put("adUrl", "http://127.0.0.1/click/racer")));
            MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.duapps_ad_more_games_lv);
            AdTestSupport.await(() -> list.getChildCount() >= 2);
            assertEquals("Racer", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

            // Gives the second offer reward points, as AdDisplay.bindAd does where points are shown.
            AppOffer racer = (AppOffer) list.getItemAtPosition(1);
            racer.getAdData().showPoints = true;
            racer.getAdData().points = 30;
            list.getChildAt(1).performClick();

            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://127.0.0.1/click/racer", opened.getDataString());
            JSONObject tracked = new JSONObject(RuntimeEnvironment.getApplication()
                    .getSharedPreferences("ad_tracker_db", Context.MODE_PRIVATE).getString("key_ad_tracker", "{}"))
                    .getJSONObject("com.example.racer");
            assertEquals("CLICKED", tracked.getString("state"));
            assertEquals(30, tracked.getInt("points"));
        } finally {
            server.stop();
        }
    }
}
