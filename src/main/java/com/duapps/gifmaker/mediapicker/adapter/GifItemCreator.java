/*
 * Builds ViewPager preview pages for GIF files. A page either decodes the full animation off the
 * main thread (for the first page, or after the play button is tapped) or shows a static
 * BitmapDrawable of the file behind a play button. When the page is deselected it swaps back to
 * the static drawable and recycles the animated one to free its native memory. onSelected only
 * shows the play button again.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.widget.ZoomMatrixImageView;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.screen.recorder.ui.ToastHelper;

import java.io.IOException;

public class GifItemCreator implements PreviewItemCreator {

    private Drawable createDrawable(Context context, String path) {
        // The path constructor decodes the file on the calling thread; setTargetDensity makes the
        // drawable scale against the device's density.
        BitmapDrawable drawable = new BitmapDrawable(path);
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    private void loadGif(ImageView imageView, String path, Context context) {
        loadGifAsync(path, imageView, context);
    }

    /**
     * Decoding runs on a background thread, and the drawable is set from a runnable posted to
     * the main thread.
     */
    private void loadGifAsync(final String path, final ImageView imageView,
        final Context context) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                pl.droidsonroids.gif.GifDrawable gifDrawable = null;
                int frameNum = 0;
                try {
                    gifDrawable = new pl.droidsonroids.gif.GifDrawableBuilder().from(path).build();
                    frameNum = gifDrawable.getNumberOfFrames();
                    // A file with one frame or none gets a loop count of 100; files with more
                    // frames keep the count the library reads from the file.
                    if (frameNum <= 1) {
                        gifDrawable.setLoopCount(100);
                    }
                } catch (IOException e) {
                    Logger.logError("ViewPagerGIFItemCreator", e);
                }

                // The value is copied to a final local because the anonymous runnable can only
                // capture effectively final variables, and gifDrawable is reassigned above.
                final pl.droidsonroids.gif.GifDrawable result = gifDrawable;
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            ToastHelper.showToast(context, R.string.dugif_fail_open_gif);
                        } else {
                            // This replaces the static frame; onDeselected later recycles this
                            // animated drawable.
                            imageView.setImageDrawable(result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public PreviewItemHolder createHolder(ViewGroup parent, String path,
        View.OnClickListener clickListener, boolean firstLoad) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_preview_gif_pager_item, parent, false);
        return new GifItemHolder(view, path, clickListener, firstLoad);
    }

    class GifItemHolder extends PreviewItemHolder {

        private final ZoomMatrixImageView imageView;
        private final Context context;
        private final String path;
        private final ImageView playButton;

        public GifItemHolder(View view, final String path, final View.OnClickListener clickListener,
            boolean firstLoad) {
            super(view);
            context = view.getContext();
            this.path = path;
            imageView = (ZoomMatrixImageView) view.findViewById(R.id.image_view);
            imageView.setZoomType(ZoomMatrixImageView.ScaleMode.CENTER_INSIDE);
            playButton = (ImageView) view.findViewById(R.id.play_btn);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden before the decode starts; only onSelected shows it
                    // again.
                    playButton.setVisibility(View.GONE);
                    GifItemCreator.this.loadGif(imageView, path, context);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            // firstLoad is true only for the first page PreviewPagerAdapter builds, so only that
            // page animates without a tap.
            if (firstLoad) {
                // 加载Gif动画
                playButton.setVisibility(View.INVISIBLE);
                GifItemCreator.this.loadGif(imageView, path, context);
            } else {
                // 显示Gif第一帧
                playButton.setVisibility(View.VISIBLE);
                Drawable gifDrawable = GifItemCreator.this.createDrawable(context, path);
                imageView.setImageDrawable(gifDrawable);
            }
        }

        @Override
        public void onSelected() {
            // Only the play button changes here; a decode starts when the button is tapped.
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDeselected() {
            // The old drawable is read before it is replaced and recycled only afterwards, so the
            // view never draws a recycled GIF.
            Drawable old = imageView.getDrawable();
            Drawable drawable = GifItemCreator.this.createDrawable(context, path);
            imageView.setImageDrawable(drawable);
            if (old instanceof pl.droidsonroids.gif.GifDrawable) {
                ((pl.droidsonroids.gif.GifDrawable) old).recycle();
            }
        }
    }
}
