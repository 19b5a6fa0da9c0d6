package com.duapps.giffeed.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.g.g;
import android.text.TextUtils;

import com.android.a.a.h;
import com.android.a.a.n;
import com.android.a.l;
import com.android.a.m;

public class RequestManager {

    /**
     * volatile is needed for the double-checked locking below; without it another thread could see
     * a partly built queue.
     */
    private static volatile m requestQueue;

    private static volatile m gifRequestQueue;

    // gif pic use
    private static volatile h imageLoader;

    private static volatile GifImageLoader cachedImageLoader;

    public static m getRequestQueue(Context context) {
        if (requestQueue == null) {
            synchronized (RequestManager.class) {
                if (requestQueue == null) {
                    // The application context is used so this static field never holds the
                    // caller's Activity.
                    requestQueue = n.a(context.getApplicationContext());
                    requestQueue.a();
                }
            }
        }
        return requestQueue;
    }

    public static <T> void addRequest(Context context, l<T> request) {
        // Requests here share the "gif_feed" tag, which addRequestWithTag also uses when its tag
        // is null or empty.
        request.a((Object) "gif_feed");
        getRequestQueue(context).a(request);
    }

    public static <T> void addRequestWithTag(Context context, l<T> request, String tag) {
        Object feed = "gif_feed";
        if (!TextUtils.isEmpty(tag)) {
            feed = tag;
        }
        request.a(feed);
        getRequestQueue(context).a(request);
    }

    public static void cancelRequests(Object tag) {
        // Only requestQueue is reached; requests on gifRequestQueue are not affected.
        if (requestQueue != null) {
            requestQueue.a(tag);
        }
    }

    /**
     * A second queue, separate from requestQueue, built the same way and created at most once.
     */
    public static m getGifRequestQueue(Context context) {
        if (gifRequestQueue == null) {
            synchronized (RequestManager.class) {
                if (gifRequestQueue == null) {
                    gifRequestQueue = n.a(context.getApplicationContext());
                    gifRequestQueue.a();
                }
            }
        }
        return gifRequestQueue;
    }

    public static h getImageLoader(Context context) {
        if (imageLoader == null) {
            m rQueue = getGifRequestQueue(context);
            imageLoader = new h(rQueue, new BitmapLruCache());
        }
        return imageLoader;
    }

    public static GifImageLoader getCachedImageLoader(Context context) {
        if (cachedImageLoader == null) {
            // Shares the gif queue with getImageLoader but caches through GifImageCache instead of
            // BitmapLruCache.
            cachedImageLoader = new GifImageLoader(getGifRequestQueue(context), new GifImageCache(context));
        }
        return cachedImageLoader;
    }

    static class BitmapLruCache implements h.b {

        /**
         * 10 * 1024 * 1024 = 10,485,760, in the unit b returns: bytes per bitmap.
         */
        private int maxSize = 10 * 1024 * 1024;

        private g<String, Bitmap> cache = new g<String, Bitmap>(maxSize) {
            @Override
            protected int b(String key, Bitmap value) {
                // Row bytes times height: a 200x200 ARGB_8888 bitmap has 800 row bytes, so
                // 160,000.
                return value.getRowBytes() * value.getHeight();
            }
        };

        public BitmapLruCache() {
        }

        @Override
        public Bitmap a(String url) {
            Bitmap result = cache.a(url);
            return result;
        }

        @Override
        public void a(String url, Bitmap bitmap) {
            cache.a(url, bitmap);
        }
    }

}
