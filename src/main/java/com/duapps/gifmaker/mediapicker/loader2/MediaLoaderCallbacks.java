/*
 * Starts cursor loaders through the activity's support LoaderManager and hands each finished
 * cursor, with the listener, to the loader itself for turning into media groups. loadMedia packs
 * the two GIF flags into a Bundle and restarts loader id 0, while initLoader uses id 2 with no
 * arguments. LoaderFactory builds the loader from the id and bundle, and onLoadFinished casts the
 * loader to MediaLoaderDelegate to do the conversion.
 */
package com.duapps.gifmaker.mediapicker.loader2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.loader.LoaderFactory;
import com.duapps.gifmaker.mediapicker.loader.MediaLoaderDelegate;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 创建媒体加载
 *
 */

public class MediaLoaderCallbacks {

    private static void startSupportLoader(FragmentActivity activity, int id, Bundle bundle, MediaLoadListener listener) {
        // restartLoader drops any loader already running under this id and builds a new one from
        // the new bundle, so repeated loadMedia calls keep only the latest flags.
        activity.getSupportLoaderManager().restartLoader(id, bundle, new CursorLoaderCallbacks(activity, listener));
    }

    public static void initLoader(FragmentActivity activity, MediaLoadListener listener) {
        // initLoader reuses an existing loader with id 2 instead of recreating it.
        activity.getSupportLoaderManager().initLoader(2, null, new CursorLoaderCallbacks(activity, listener));
    }

    public static void loadMedia(FragmentActivity activity, boolean showGif, boolean showOnlyGif,
                                 MediaLoadListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_GIF", showGif);
        bundle.putBoolean("SHOW_ONLY_GIF", showOnlyGif);
        startSupportLoader(activity, 0, bundle, listener);
    }

    public interface MediaLoadListener<R extends MediaItem> {
        void onMediaLoaded(List<MediaGroup<R>> mediaGroupList);
    }

    /**
     * 媒体加载
     *
     */
    static class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Held weakly so these callbacks do not keep the activity alive; onCreateLoader passes on
         * whatever get() returns, which is null once it has been collected.
         */
        protected WeakReference<Context> contextRef;
        protected MediaLoadListener listener;

        public CursorLoaderCallbacks(Context context, MediaLoadListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return LoaderFactory.createLoader(contextRef.get(), id, args);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Every loader LoaderFactory creates must implement MediaLoaderDelegate, or this cast
            // throws.
            MediaLoaderDelegate delegate = (MediaLoaderDelegate) loader;
            delegate.loadItems(data, listener);
        }
    }
}
