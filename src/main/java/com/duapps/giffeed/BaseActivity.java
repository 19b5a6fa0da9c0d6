/*
 * Base for the feed screens. On resume it starts playback when CommonUtil.isNetworkAllowed returns
 * true and stops it otherwise, and on pause it stops playback. It reports the time between onStart
 * and onStop under the subclass's feed source.
 */
package com.duapps.giffeed;

import android.support.v4.app.FragmentActivity;

import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.stats.GifFeedTracker;

public abstract class BaseActivity extends FragmentActivity {
    private long startTime;
    protected abstract String getFeedSource();
    abstract void stopPlayback();
    abstract void startPlayback();

    @Override
    protected void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CommonUtil.isNetworkAllowed()) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Elapsed milliseconds since the latest onStart, which always runs before onStop.
        long useTime = System.currentTimeMillis() - startTime;
        GifFeedTracker.reportUseTime(getApplicationContext(), getFeedSource(), useTime);
    }
}
