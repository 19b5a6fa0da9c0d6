package com.duapps.giffeed.log;

import com.android.a.i;
import com.android.a.k;
import com.android.a.l;
import com.android.a.n;
import com.android.a.t;

/**
 * Parses a raw response body into a byte array result and hands it to the listener.
 */
public class ImageBytesRequest extends l<byte[]> {

    private static final Object LOCK = new Object();
    private final n.b<byte[]> listener;


    public ImageBytesRequest(String url, n.b<byte[]> listener, n.a errorListener) {
        super(0, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected n<byte[]> a(i response) {
        // LOCK is static, so response parsing is serialized across every instance, not just within
        // one request.
        synchronized (LOCK) {
            try {
                n<byte[]> bytesResponse;
                // A null body takes the branch that wraps the whole response in k instead of
                // passing bytes on.
                if (response.b == null) {
                    bytesResponse = n.a(new k(response));
                } else {
                    bytesResponse = n.a(response.b, com.android.a.a.e.a(response));
                }
                return bytesResponse;
            } catch (OutOfMemoryError e) {
                t.c("Caught OOM for %d byte image, url=%s", response.b.length, d());
                // An OutOfMemoryError is logged and returned as a result, not thrown to the
                // caller.
                return n.a(new k(e));
            }
        }
    }

    /**
     * Delivery goes through this protected method so a subclass can override it.
     */
    protected void deliverBytes(byte[] bytes) {
        listener.a(bytes);
    }

    @Override
    protected void b(byte[] response) {
        deliverBytes(response);
    }
}
