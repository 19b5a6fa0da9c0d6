package com.duapps.ad.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.R;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.offerwall.ui.LoadingView;
import com.duapps.ad.server.LocalAdServer;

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
}
