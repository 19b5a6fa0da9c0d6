package com.duapps.giffeed.log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads GIF files as bytes through ImageBytesRequest. A URL in the cache is answered at once;
 * otherwise one request per URL is sent, however many views ask for it, and its bytes go to the
 * cache and to every listener still waiting. All calls must be made on the main thread, where
 * Volley delivers its responses.
 */
public class GifImageLoader {

    private static final String TAG = "GifImageLoader";

    private RequestQueue requestQueue;
    private GifImageCache cache;

    /**
     * Requests in flight, by URL, each with the listeners waiting for it.
     */
    private HashMap<String, PendingRequest> pendingRequests = new HashMap<>();

    public GifImageLoader(RequestQueue requestQueue, GifImageCache cache) {
        this.requestQueue = requestQueue;
        this.cache = cache;
    }

    /**
     * Gets the GIF at url for the listener. A cached GIF is delivered before this returns, with
     * isImmediate true. The returned container cancels the listener's interest.
     */
    public GifContainer get(final String url, GifListener listener) {
        GifContainer container = new GifContainer(url, listener);
        byte[] cached = cache.getBytes(url);
        if (cached != null) {
            listener.onResponse(cached, true);
            return container;
        }
        PendingRequest pending = pendingRequests.get(url);
        if (pending == null) {
            pending = new PendingRequest();
            pending.request = new ImageBytesRequest(url, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] bytes) {
                    onGifLoaded(url, bytes);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onGifFailed(url, error);
                }
            });
            pendingRequests.put(url, pending);
            requestQueue.add(pending.request);
        }
        pending.containers.add(container);
        return container;
    }

    private void onGifLoaded(String url, byte[] bytes) {
        cache.putBytes(url, bytes);
        PendingRequest pending = pendingRequests.remove(url);
        if (pending != null) {
            for (GifContainer container : pending.containers) {
                container.listener.onResponse(bytes, false);
            }
        }
    }

    private void onGifFailed(String url, VolleyError error) {
        DuLog.error(TAG, "load failed " + url + ": " + error.getMessage());
        PendingRequest pending = pendingRequests.remove(url);
        if (pending != null) {
            for (GifContainer container : pending.containers) {
                container.listener.onErrorResponse(error);
            }
        }
    }

    /**
     * Gets the bytes of a GIF or the error that stopped it.
     */
    public interface GifListener {
        void onResponse(byte[] bytes, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    /**
     * One listener's claim on a URL.
     */
    public class GifContainer {
        private String url;
        private GifListener listener;

        GifContainer(String url, GifListener listener) {
            this.url = url;
            this.listener = listener;
        }

        public String getUrl() {
            return url;
        }

        /**
         * The listener gets nothing more; the request itself is cancelled when no listener is
         * left waiting for it.
         */
        public void cancelRequest() {
            PendingRequest pending = pendingRequests.get(url);
            if (pending != null && pending.containers.remove(this) && pending.containers.isEmpty()) {
                pending.request.cancel();
                pendingRequests.remove(url);
            }
        }
    }

    private static class PendingRequest {
        ImageBytesRequest request;
        List<GifContainer> containers = new ArrayList<>();
    }
}
