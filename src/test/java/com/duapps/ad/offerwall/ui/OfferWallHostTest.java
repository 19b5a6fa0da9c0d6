package com.duapps.ad.offerwall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.R;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.server.LocalAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The offer wall in its example host, OfferWallHostActivity: each tab, once shown, asks the ad
 * server for its offers under its own sid and, as the local ad server has none, shows "No offers
 * right now. Tap to retry."
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallHostTest {

    @Test
    public void eachTabLoadsItsOffersAndShowsTheNoOffersState() throws Exception {
        AdTestSupport.resetSingletons();
        LocalAdServer server = new LocalAdServer(0);
        try {
            ToolboxCacheManager.setServerUrl(server.getUrl());
            OfferWallHostActivity host = Robolectric.buildActivity(OfferWallHostActivity.class).setup().get();
            ViewPager pager = host.findViewById(R.id.duapps_ad_offer_wall_pager);
            OfferPagerAdapter adapter = (OfferPagerAdapter) pager.getAdapter();
            String[] titles = {"Recommend", "Games", "Apps"};
            for (int tab = 0; tab < 3; tab++) {
                assertEquals(titles[tab], adapter.getPageTitle(tab));
                pager.setCurrentItem(tab);
                AdTestSupport.await(() -> adapter.getFragment(pager.getCurrentItem()) != null);
                LoadingView loading = adapter.getFragment(tab).getView().findViewById(R.id.duapps_ad_offer_wall_loading);
                AdTestSupport.await(() -> loading.getState() == 2);
                String wanted = "&sid=" + (9000 + tab + 1) + "&sType=offerwall";
                assertTrue(server.getRequests().toString(),
                        server.getRequests().stream().anyMatch(request -> request.contains(wanted)));
            }
        } finally {
            server.stop();
        }
    }
}
