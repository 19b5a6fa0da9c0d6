package com.duapps.ad.offerwall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.R;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.server.LocalAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferWallHostTest {
    /** The README's example host: a pager of the three tabs that tells each tab when it shows. */
    public static class HostActivity extends FragmentActivity implements BaseOfferFragment.TabPositionProvider {
        ViewPager pager;
        OfferPagerAdapter adapter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new ViewPager(this);
            pager.setId(View.generateViewId());
            setContentView(pager);
            adapter = new OfferPagerAdapter(this, getSupportFragmentManager(), 9);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        BaseOfferFragment tab = adapter.getFragment(i);
                        if (tab != null) {
                            tab.onVisibilityChanged(i == position);
                        }
                    }
                }
            });
        }

        @Override
        public int getTabPosition() {
            return pager.getCurrentItem();
        }
    }

    @Test
    public void eachTabLoadsItsOffersAndShowsTheNoOffersState() throws Exception {
        AdTestSupport.resetSingletons();
        LocalAdServer server = new LocalAdServer(0);
        try {
            ToolboxCacheManager.setServerUrl(server.getUrl());
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            String[] titles = {"Recommend", "Games", "Apps"};
            for (int tab = 0; tab < 3; tab++) {
                assertEquals(titles[tab], host.adapter.getPageTitle(tab));
                host.pager.setCurrentItem(tab);
                AdTestSupport.await(() -> host.adapter.getFragment(host.pager.getCurrentItem()) != null);
                LoadingView loading = host.adapter.getFragment(tab).getView().findViewById(R.id.duapps_ad_offer_wall_loading);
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
