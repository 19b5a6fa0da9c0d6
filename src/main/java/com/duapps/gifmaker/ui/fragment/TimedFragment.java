package com.duapps.gifmaker.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.briromex.base.stats.EventTracker;
import com.duapps.gifmaker.util.UsageReporter;

import java.lang.reflect.Field;

/**
 * Base Fragment for Timed event.
 */
public abstract class TimedFragment extends Fragment {

    /**
     * The time that the page started, -1 means the page wasn't started yet.
     */
    private long pageStartTime = -1;

    /**
     * @return The name of the page for counting.
     */
    public abstract String getPageName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Becoming visible reports a screen view and starts timing. Becoming hidden ends the timing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onPageStart();
        } else {
            onPageEnd();
        }
    }

    /**
     * Called when page started.
     */
    protected void onPageStart() {
        UsageReporter.reportScreenView(getPageName());
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Called when page end.
     */
    protected void onPageEnd() {
        // -1 means no start is pending. An end without a start, or a repeated end, reports
        // nothing, and the reset keeps each start reported at most once. A second start overwrites
        // the time, so timing counts from the latest start.
        if (pageStartTime != -1) {
            // Example: start at 10000 ms and end at 12500 ms reports 2500 ms.
            long duration = System.currentTimeMillis() - pageStartTime;
            EventTracker.getInstance().reportTiming(getPageName(), "持续时间", duration);
            pageStartTime = -1;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the fragment's child fragment manager through reflection.
        try {
            // A missing or inaccessible field is rethrown unchecked, so this relies on Fragment
            // declaring the field mChildFragmentManager.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
