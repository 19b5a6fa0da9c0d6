package com.duapps.giffeed.adapter;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;

import com.duapps.giffeed.fragment.BaseFeedFragment;
import com.duapps.giffeed.model.Tag;

import java.util.List;

/**
 * Holds the very lists passed in; fragments and titles must have the same length and order, since
 * one position indexes both.
 */
public class TabPagerAdapter extends r {
    private List<BaseFeedFragment> fragments;
    private List<Tag> titles;

    public TabPagerAdapter(n fm,
                           List<BaseFeedFragment> fragments,
                           List<Tag> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        // The tab title at a position is the name of the tag at the same index.
        return titles.get(position).getName();
    }

    @Override
    public i a(int position) {
        return fragments.get(position);
    }
}
