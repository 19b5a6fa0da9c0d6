/*
 * Builds the Intent that opens MediaPreviewActivity. It also keeps a small static LruCache of path
 * lists, so a long list can be passed by key instead of inside the Intent. setMediaItems stores
 * the list under a random key and puts only that key into the extras, and getCachedPaths returns
 * the list by that key. The cache holds at most four lists, so a lookup after the entry has been
 * evicted, or after clearCache, returns null.
 */
package com.duapps.gifmaker.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaPreviewLauncher {

    /**
     * The cache is keyed by the string from setMediaItems; because sizeOf is not overridden, the
     * limit of 4 counts entries, not bytes.
     */
    private static android.support.v4.util.LruCache<String, List<String>> previewCache =
        new android.support.v4.util.LruCache<>(4);

    public static void cachePaths(List<String> paths, String cacheKey) {
        previewCache.put(cacheKey, paths);
    }

    public static List<String> getCachedPaths(String key) {
        return previewCache.get(key);
    }

    public static void clearCache() {
        previewCache.evictAll();
    }

    public static PreviewBuilder newBuilder() {
        return new PreviewBuilder();
    }

    public static class PreviewBuilder {
        private Intent intent;
        private Bundle extras = new Bundle();

        public PreviewBuilder() {
            intent = new Intent();
        }

        /**
         * 路径列表放入缓存，Intent中只传缓存的key
         */
        public PreviewBuilder setMediaItems(List<String> paths) {
            String cacheKey = String.valueOf(new Random().nextInt());
            cachePaths(paths, cacheKey);
            // Only the key travels in the Intent; the list itself stays in this process's static
            // cache.
            extras.putString("mediaItems", cacheKey);
            return this;
        }

        public PreviewBuilder setPaths(ArrayList<String> paths) {
            extras.putStringArrayList("paths", paths);
            return this;
        }

        public PreviewBuilder setCurrentItem(int position) {
            extras.putInt("current_item", position);
            return this;
        }

        public PreviewBuilder setFrom(String from) {
            extras.putString("from", from);
            return this;
        }

        public void start(Activity context, int requestCode) {
            context.startActivityForResult(buildIntent(context), requestCode);
        }

        public void start(Context context) {
            // The built Intent is copied before FLAG_ACTIVITY_NEW_TASK is added, which a
            // non-Activity context needs in order to start an activity, so the builder's own
            // Intent gets no extra flag.
            Intent intent = new Intent(buildIntent(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public Intent buildIntent(Context context) {
            intent.setClass(context, MediaPreviewActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        public PreviewBuilder setMode(int mode) {
            extras.putInt("mode", mode);
            return this;
        }

        public PreviewBuilder setMaxCount(int maxCount) {
            extras.putInt("maxCount", maxCount);
            return this;
        }
    }
}
