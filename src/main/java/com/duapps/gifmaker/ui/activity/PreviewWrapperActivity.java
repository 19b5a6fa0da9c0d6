/*
 * Plugs GIF previews into UriImportActivity's import flow. An imported file counts only if
 * ExifHelper accepts it as a GIF, and a failure shows a toast. A success opens the media previewer
 * on that one path, marked as coming from "external", with request code 9927.
 */
package com.duapps.gifmaker.ui.activity;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaPreviewLauncher;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.ExifHelper;

import java.util.ArrayList;
import java.util.List;

public class PreviewWrapperActivity extends UriImportActivity {
    @Override
    protected void onImportFailed() {
        ToastHelper.showToast(R.string.dugif_fail_open_gif);
    }

    @Override
    protected boolean isValidFile(String path) {
        return ExifHelper.isValidGif(path);
    }

    @Override
    protected String getEventName() {
        return "preview";
    }

    @Override
    protected void onImportSuccess(String path) {
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        MediaPreviewLauncher.newBuilder()
                .setMediaItems((List) list)
                .setCurrentItem(0)
                .setFrom("external")
                .start(this, 9927);
    }
}
