package com.duapps.gifmaker.ui;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;

import com.duapps.gifmaker.GIFMakerApp;

import java.util.List;

/**
 * Adapter for tab pages, each backed by a fragment with a title resource.
 */
public class FragmentTabsAdapter extends r {

    private final int[] titleResIds;
    private List<i> fragments;

    public FragmentTabsAdapter(n fragmentManager, int[] titleResIds, List<i> frags) {
        super(fragmentManager);
        this.titleResIds = titleResIds;
        this.fragments = frags;
    }

    @Override
    public i a(int i) {
        // Page count comes from the fragment list, not from titleResIds.
        return fragments.get(i);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int i) {
        // Titles are resolved through the application instance. titleResIds needs an entry for
        // every fragment index.
        return GIFMakerApp.getInstance().getString(titleResIds[i]);
    }
}
