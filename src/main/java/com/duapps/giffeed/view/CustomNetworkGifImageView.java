package com.duapps.giffeed.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.duapps.giffeed.log.CacheFileUtil;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.GifImageLoader;
import com.duapps.giffeed.stats.GifFeedTracker;

import java.io.File;
import java.io.FileOutputStream;

import pl.droidsonroids.gif.GifDrawable;

/**
 * An ImageView that downloads a GIF from a URL through GifImageLoader and shows it as a
 * GifDrawable. The animation runs only while CommonUtil.isNetworkAllowed says playback is on.
 * The time a download took is reported as a small or a large GIF's load time.
 */
public class CustomNetworkGifImageView extends ImageView {

    private static final String TAG = "CustomNetworkGifImageView";

    private String url;
    private GifImageLoader imageLoader;
    private GifImageLoader.GifContainer gifContainer;
    private ResponseObserver responseObserver;
    private boolean isLargeGifPic = false;

    public CustomNetworkGifImageView(Context context) {
        super(context);
    }

    public CustomNetworkGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResponseObserver(ResponseObserver observer) {
        this.responseObserver = observer;
    }

    /**
     * True for the detail screen's full-size GIF, whose load time is reported apart from the
     * thumbnails'.
     */
    public void setIsLargeGifPic(boolean isLarge) {
        this.isLargeGifPic = isLarge;
    }

    /**
     * Shows the GIF at url. A view reused for another URL is cleared first, so the old GIF does
     * not show while the new one loads. The same URL, shown or loading, is not loaded again.
     */
    public void setImageUrl(String url, GifImageLoader imageLoader) {
        if (url != null && url.equals(this.url) && (getDrawable() instanceof GifDrawable || gifContainer != null)) {
            return;
        }
        if (url == null || !url.equals(this.url)) {
            releaseGif();
            setImageDrawable(null);
        }
        load(url, imageLoader);
    }

    /**
     * Loads the GIF at url over what the view shows now, such as a still frame of the same
     * picture, which stays until the GIF arrives.
     */
    public void loadGifUrl(String url, GifImageLoader imageLoader) {
        load(url, imageLoader);
    }

    private void load(final String url, GifImageLoader imageLoader) {
        cancelLoad();
        this.url = url;
        this.imageLoader = imageLoader;
        if (url == null || url.isEmpty() || imageLoader == null) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        gifContainer = imageLoader.get(url, new GifImageLoader.GifListener() {
            @Override
            public void onResponse(byte[] bytes, boolean isImmediate) {
                gifContainer = null;
                if (!isImmediate) {
                    long loadTime = System.currentTimeMillis() - startTime;
                    if (isLargeGifPic) {
                        GifFeedTracker.reportLargeLoadTime(getContext(), loadTime);
                    } else {
                        GifFeedTracker.reportSmallLoadTime(getContext(), loadTime);
                    }
                }
                showGif(bytes);
                if (responseObserver != null) {
                    responseObserver.onResponse(bytes);
                    responseObserver.onBytesLoaded(bytes);
                    responseObserver.onFinished();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                gifContainer = null;
                if (responseObserver != null) {
                    responseObserver.onError();
                    responseObserver.onFinished();
                }
            }
        });
    }

    /**
     * Decodes the bytes into a GifDrawable, through a file named by the URL's md5 in the feed's
     * cache folder, written once. Bytes that are not a GIF are only logged, and the view keeps
     * what it showed.
     */
    private void showGif(byte[] bytes) {
        GifDrawable gifDrawable;
        try {
            File cacheDir = CacheFileUtil.getCacheDirectory(getContext());
            cacheDir.mkdirs();
            File gifFile = new File(cacheDir, CommonUtil.md5(url) + ".gif");
            if (gifFile.length() != bytes.length) {
                FileOutputStream out = new FileOutputStream(gifFile);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            gifDrawable = new GifDrawable(gifFile);
        } catch (Throwable e) {
            DuLog.error(TAG, "decode failed " + url + ": " + e.getMessage());
            return;
        }
        releaseGif();
        setImageDrawable(gifDrawable);
        if (CommonUtil.isNetworkAllowed()) {
            gifDrawable.start();
        } else {
            gifDrawable.stop();
        }
    }

    private void cancelLoad() {
        if (gifContainer != null) {
            gifContainer.cancelRequest();
            gifContainer = null;
        }
    }

    /**
     * Stops and frees the GIF shown now, if any.
     */
    private void releaseGif() {
        Drawable drawable = getDrawable();
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).stop();
            ((GifDrawable) drawable).recycle();
        }
    }

    /**
     * Stops the download in progress and the animation.
     */
    public void stopGif() {
        cancelLoad();
        pauseGif();
    }

    public void pauseGif() {
        Drawable drawable = getDrawable();
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).stop();
        }
    }

    public void resumeGif() {
        Drawable drawable = getDrawable();
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).start();
        }
    }

    /**
     * A download cut short when the view left the window starts again when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (gifContainer == null && url != null && imageLoader != null
                && !(getDrawable() instanceof GifDrawable)) {
            load(url, imageLoader);
        }
    }

    /**
     * Public so that a parent that recycles its GIF cells can stop them itself. The download in
     * progress is dropped and the animation stops.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopGif();
    }

    /**
     * Callbacks of one load. A success calls onResponse, onBytesLoaded and then onFinished with
     * the GIF's bytes; a failure calls onError and then onFinished. Each does nothing unless
     * overridden.
     */
    public static abstract class ResponseObserver {
        public void onResponse(byte[] bytes) {
        }

        public void onBytesLoaded(byte[] bytes) {
        }

        public void onError() {
        }

        public void onFinished() {
        }
    }
}
