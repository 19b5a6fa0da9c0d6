/*
 * Fills UriImportActivity's hooks for video files. A file that passes ExifHelper.isValidVideo is
 * opened in VideoEditActivity with the "video2gif" mode, and a failed import shows a toast.
 */
package com.duapps.gifmaker.ui.activity;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.ExifHelper;

/**
 * Convert video wrapper activity.
 */
public class ConvertVideoWrapperActivity extends UriImportActivity {
    @Override
    protected void onImportFailed() {
        ToastHelper.showToast(R.string.dugif_fail_open_video);
    }

    @Override
    protected boolean isValidFile(String inputVideo) {
        return ExifHelper.isValidVideo(inputVideo);
    }

    @Override
    protected String getEventName() {
        return "convert";
    }

    @Override
    protected void onImportSuccess(String gif) {
        // The single imported path is wrapped in a one-element array for the launcher.
        VideoEditActivity.launch(this, new String[]{gif}, "video2gif");
    }
}
