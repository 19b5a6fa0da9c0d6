/*
 * A Volley request that hands the raw HTTP body bytes to a listener instead of decoding them.
 * parseNetworkResponse wraps the body with cache metadata from the headers. deliverResponse then
 * passes the bytes through deliverBytes to the listener given to the constructor.
 */
package com.duapps.giffeed.log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

public class ImageBytesRequest extends Request<byte[]> {

    private static final Object LOCK = new Object();
    private final Response.Listener<byte[]> listener;


    public ImageBytesRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        super(0, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The lock is static, so parsing is serialized across every instance: only one response
        // body is handled at a time.
        synchronized (LOCK) {
            try {
                Response<byte[]> bytesResponse;
                // A null body takes the branch that wraps the whole response in ParseError instead of
                // passing bytes on.
                if (response.data == null) {
                    bytesResponse = Response.error(new ParseError(response));
                } else {
                    // parseCacheHeaders builds the cache entry from the response headers, which
                    // lets Volley serve this body from its cache later.
                    bytesResponse = Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                }
                return bytesResponse;
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError becomes a ParseError result, which Volley sends to the error
                // listener instead of letting the error propagate.
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * deliverBytes is protected and not final, so a subclass can intercept delivery; this version
     * only forwards to the listener.
     */
    protected void deliverBytes(byte[] bytes) {
        listener.onResponse(bytes);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        deliverBytes(response);
    }
}
