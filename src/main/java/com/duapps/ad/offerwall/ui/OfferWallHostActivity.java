package com.duapps.ad.offerwall.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.duapps.ad.R;

/**
 * Example host of the offer wall, which is a library part: the tab strip over a pager of the three
 * offer tabs. It does what the tabs expect of their activity and no more: the pager gets an
 * OfferPagerAdapter with the host's placement id, each tab can ask which tab shows
 * (TabPositionProvider), and the tabs are told when the shown tab changes, since a tab loads its
 * offers the first time it shows.
 */
public class OfferWallHostActivity extends FragmentActivity implements BaseOfferFragment.TabPositionProvider {

    /** The host's placement id; each tab asks the ad server with its own sid made from it (9001 to 9003). */
    private static final int PLACEMENT_ID = 9;

    private ViewPager pager;
    private OfferPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.duapps_ad_offer_wall_host);
        pager = (ViewPager) findViewById(R.id.duapps_ad_offer_wall_pager);
        adapter = new OfferPagerAdapter(this, getSupportFragmentManager(), PLACEMENT_ID);
        pager.setAdapter(adapter);
        PagerSlidingTab tabs = (PagerSlidingTab) findViewById(R.id.duapps_ad_offer_wall_tabs);
        tabs.setViewPager(pager, new ViewPager.SimpleOnPageChangeListener() {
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
