/*
 * Holds process-wide Volley queues and image loaders, each built lazily on first use. One queue
 * carries general requests, tagged so they can be cancelled together. A second queue backs both
 * image loaders: one caches decoded bitmaps in memory, the other uses GifImageCache. Callers get
 * the same instances on every later call.
 */
package com.duapps.giffeed.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static volatile RequestQueue requestQueue;

    private static volatile RequestQueue gifRequestQueue;

    // gif pic use
    private static volatile ImageLoader imageLoader;

    private static volatile GifImageLoader cachedImageLoader;

    public static RequestQueue getRequestQueue(Context context) {
        // Double-checked locking. The volatile field lets the unlocked first check see a fully
        // built queue, and the second check inside the lock stops two threads from each creating a
        // queue.
        if (requestQueue == null) {
            synchronized (RequestManager.class) {
                if (requestQueue == null) {
                    // Building from the application context keeps the long-lived queue from
                    // holding on to an Activity.
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                    requestQueue.start();
                }
            }
        }
        return requestQueue;
    }

    public static <T> void addRequest(Context context, Request<T> request) {
        // Every request added here shares the tag gif_feed, so cancelRequests with that tag
        // cancels them all.
        request.setTag((Object) "gif_feed");
        getRequestQueue(context).add(request);
    }

    public static <T> void addRequestWithTag(Context context, Request<T> request, String tag) {
        Object feed = "gif_feed";
        // A null or empty tag falls back to gif_feed.
        if (!TextUtils.isEmpty(tag)) {
            feed = tag;
        }
        request.setTag(feed);
        getRequestQueue(context).add(request);
    }

    public static void cancelRequests(Object tag) {
        // Only the general queue is searched, so requests on the gif queue are not cancelled here.
        // Before the queue exists there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * This queue is separate from requestQueue, so image traffic gets its own dispatchers. It is
     * built with the same double-checked locking.
     */
    public static RequestQueue getGifRequestQueue(Context context) {
        if (gifRequestQueue == null) {
            synchronized (RequestManager.class) {
                if (gifRequestQueue == null) {
                    gifRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
                    gifRequestQueue.start();
                }
            }
        }
        return gifRequestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {
        // Built on the first call. Both image loaders share the gif queue.
        if (imageLoader == null) {
            RequestQueue rQueue = getGifRequestQueue(context);
            imageLoader = new ImageLoader(rQueue, new BitmapLruCache());
        }
        return imageLoader;
    }

    public static GifImageLoader getCachedImageLoader(Context context) {
        if (cachedImageLoader == null) {
            cachedImageLoader = new GifImageLoader(getGifRequestQueue(context), new GifImageCache(context));
        }
        return cachedImageLoader;
    }

    /**
     * An in-memory bitmap cache for ImageLoader, keyed by the string ImageLoader passes in.
     * LruCache evicts the least recently used entries once the summed sizes pass maxSize.
     */
    static class BitmapLruCache implements ImageLoader.ImageCache {

        /**
         * 10 * 1024 * 1024 = 10,485,760, in the unit sizeOf returns: bytes per bitmap.
         */
        private int maxSize = 10 * 1024 * 1024;

        private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // A 200 by 200 ARGB_8888 bitmap has 800 row bytes, so it costs 800 * 200 = 160,000
                // bytes of the budget.
                return value.getRowBytes() * value.getHeight();
            }
        };

        public BitmapLruCache() {
        }

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }

}
