/*
 * Base for paged feed fragments: it tracks whether the page is visible and whether its view
 * exists, and starts the first load through tryLoadData only when both hold. Subclasses supply
 * loading and GIF playback. setUserVisibleHint drives them, starting or stopping playback on each
 * visibility change and reporting the category show once per instance.
 */
package com.duapps.giffeed.fragment;

import android.support.v4.app.Fragment;

import com.duapps.giffeed.stats.GifFeedTracker;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;

/**
 * Feed 基础Fragment
 */
public abstract class BaseFeedFragment extends Fragment {
    protected String title;
    protected boolean visible;
    protected boolean viewCreated;
    protected int feedId = 0;
    /**
     * Set after the first category-show report and never cleared, so that report fires once per
     * fragment instance.
     */
    protected boolean statsSent = false;
    protected boolean dataLoaded = false;

    public abstract void loadData(boolean showProgress);

    public abstract void startPlaying();

    public abstract void stopPlaying();


    // Loads the first data only once the view exists and the page is visible
    protected void tryLoadData() {
        if (viewCreated && visible && !dataLoaded) {
            loadData(true);
            dataLoaded = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible = true;
            DuLog.info("BaseFeedFragment", "fragment" + title + "visibleToUser");
            tryLoadData();
            if (CommonUtil.isNetworkAllowed()) {
                DuLog.info("BaseFeedFragment", "fragment" + title + ",visibleToUser start play gif");
                startPlaying();
            } else {
                stopPlaying();
            }
            if (!statsSent) {
                GifFeedTracker.reportCategoryShow(getActivity(), feedId, title);
                statsSent = true;
            }
        } else {
            visible = false;
            DuLog.info("BaseFeedFragment", "fragment" + title + ", inVisibleToUser");
            stopPlaying();
        }
    }

}
