package com.duapps.screen.recorder.utils;

import android.app.Activity;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.ImageDeleter;

import java.util.ArrayList;

/**
 * Deletes one media file after the user confirms it in ImageDeleter's dialog.
 */
public class MediaDeleteUtils {
    private MediaDeleteUtils() {
    }

    /**
     * Asks for confirmation, then deletes path and reports the result to callback.
     */
    public static void delete(Activity activity, String path, ImageDeleter.DeleteCallback callback) {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);
        ImageDeleter deleter = new ImageDeleter(activity);
        deleter.init(paths, callback, R.string.durec_delete_media_confirm, R.string.durec_delete_media_success);
        deleter.showDeleteConfirm();
    }
}
