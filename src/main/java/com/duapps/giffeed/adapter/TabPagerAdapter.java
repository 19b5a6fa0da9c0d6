/*
 * FragmentPagerAdapter over two parallel lists held by reference: page i shows the fragment at
 * index i and takes its title from the name of the tag at the same index. The lists must grow
 * together, and their owner must call notifyDataSetChanged after changing them. getPageTitle fails
 * if titles is shorter than fragments.
 */
package com.duapps.giffeed.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.duapps.giffeed.fragment.BaseFeedFragment;
import com.duapps.giffeed.model.Tag;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<BaseFeedFragment> fragments;
    private List<Tag> titles;

    public TabPagerAdapter(FragmentManager fm,
                           List<BaseFeedFragment> fragments,
                           List<Tag> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position).getName();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
