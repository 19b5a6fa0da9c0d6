package com.duapps.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the editor's pages (trim, speed, crop, captions). Each page is a view that the
 * editor's ViewPager shows; the editor tells it when its tab is shown or hidden, when the
 * video is loaded and when the editor goes away, and asks it whether the user changed anything.
 */
public abstract class BaseEditPage extends FrameLayout {

    public BaseEditPage(Context context) {
        super(context);
    }

    /** Returns true when the user changed this page's edit values. */
    public abstract boolean hasChanges();

    /** Called when the page's tab becomes the current one. */
    public abstract void onTabShown();

    /** Called when another tab becomes the current one. */
    public abstract void onTabHidden();

    /** Called once the player has loaded the video, so its duration and size are known. */
    public abstract void onVideoLoaded();

    /** Name of the page for usage reports. */
    public abstract String getTabName();

    /** Called when the editor is destroyed. */
    public void onTabDestroy() {
    }

    /** Called when the pager removes the page; frees what the page holds. */
    public void release() {
    }
}
