/*
 * Gives a view pager one fragment per tab, with each tab's title read from the matching string
 * resource through the application instance.
 */
package com.duapps.gifmaker.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.duapps.gifmaker.GIFMakerApp;

import java.util.List;

/**
 * Adapter for tab pages, each backed by a fragment with a title resource.
 */
public class FragmentTabsAdapter extends FragmentPagerAdapter {

    private final int[] titleResIds;
    private List<Fragment> fragments;

    /**
     * titleResIds needs an entry for every fragment, because getCount follows the list and
     * getPageTitle indexes the array by the same position.
     */
    public FragmentTabsAdapter(FragmentManager fragmentManager, int[] titleResIds, List<Fragment> frags) {
        super(fragmentManager);
        this.titleResIds = titleResIds;
        this.fragments = frags;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return GIFMakerApp.getInstance().getString(titleResIds[i]);
    }
}
