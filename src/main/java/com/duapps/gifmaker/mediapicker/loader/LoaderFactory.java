/*
 * Maps a loader id to a configured media loader. Id 0 lists all images with both GIF flags from
 * args, and 1 lists images limited to the IMAGE_DIR buckets, with showGif only. Id 2 lists all
 * videos, and 3 lists videos limited to the IMAGE_DIR buckets. Any other id throws
 * IllegalArgumentException.
 */
package com.duapps.gifmaker.mediapicker.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

public class LoaderFactory {

    public static CursorLoader createLoader(Context context, int id, Bundle args) {
        BaseMediaLoader loader = null;
        switch (id) {
            case 0:
                loader = new ImageMediaLoader(context);
                ((ImageMediaLoader) loader).setShowGif(args.getBoolean("SHOW_GIF", false));
                ((ImageMediaLoader) loader).setOnlyGif(args.getBoolean("SHOW_ONLY_GIF", false));
                break;
            case 2:
                loader = new VideoMediaLoader(context);
                break;
            case 3:
                loader = new VideoMediaLoader(context);
                ((VideoMediaLoader) loader).setBucketFilter(
                        args.getStringArrayList("IMAGE_DIR"));
                break;
            case 1:
                loader = new ImageMediaLoader(context);
                ((ImageMediaLoader) loader).setShowGif(args.getBoolean("SHOW_GIF", false));
                ((ImageMediaLoader) loader).setBucketFilter(
                        args.getStringArrayList("IMAGE_DIR"));
                break;
        }
        if (loader == null) {
            throw new IllegalArgumentException("The id of Loader is invalid!");
        }
        // The setters run first because applyQueryArgs builds the selection and its arguments from
        // the flags and bucket list.
        loader.applyQueryArgs();
        return loader;
    }
}
