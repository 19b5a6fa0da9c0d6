/*
 * A horizontal row of up to four GIF thumbnails for one tag, each opening a detail screen when
 * tapped. setUpData keeps the first four items and rebuilds one CustomNetworkGifImageView per
 * item. Loading happens on attach or start: each tile either restarts a GIF it already shows or
 * requests its image through RequestManager's cached GIF loader. stop and detach stop playback in
 * every child. Children and gifItems stay index-aligned, and loadGifPic and the click listeners
 * rely on that.
 */
package com.duapps.giffeed.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duapps.giffeed.GifDetailActivity;
import com.duapps.giffeed.R;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.log.DuLog;
import com.duapps.giffeed.log.RequestManager;
import com.duapps.giffeed.model.GifInfo;
import com.duapps.giffeed.stats.GifFeedTracker;

import java.util.ArrayList;
import java.util.List;

public class LoopPlayGridGifView extends LinearLayout {

    private String categoryName;
    private String tagName;

    /**
     * setUpData sets this to the number of kept items before the views are built.
     */
    private int columnCount = 4;
    private List<GifInfo> gifItems = new ArrayList<>();
    private boolean playEnabled = true;

    private int containerWidth;
    private int imageSpan;



    public LoopPlayGridGifView(Context context) {
        this(context, null);
    }

    public LoopPlayGridGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Width comes from the whole screen, not from this view's measured width.
        containerWidth = CommonUtil.getScreenWidth(context);
        imageSpan = getContext().getResources().getDimensionPixelOffset(R.dimen.category_image_span);
    }

    private void loadGifPic(final int index) {
        DuLog.info("LoopPlayGridGifView", tagName + " loadGifPic index=" + index);
        // Guards calls made before setUpData or with an index past the built children.
        if(index >= getChildCount()) {
            return;
        }
        final CustomNetworkGifImageView networkImageView = (CustomNetworkGifImageView) getChildAt(index);
        Drawable drawable = networkImageView.getDrawable();
        // A tile already holding a GifDrawable is only restarted, not fetched again, and it is
        // left as is when isNetworkAllowed returns false.
        if(drawable != null && drawable instanceof pl.droidsonroids.gif.GifDrawable) {
            DuLog.info("LoopPlayGridGifView", tagName + " gif image drawable != null");
            if(CommonUtil.isNetworkAllowed()) {
                ((pl.droidsonroids.gif.GifDrawable) drawable).start();
            }
            return;
        }

        final GifInfo gifInfo = gifItems.get(index);

        networkImageView.setBackgroundColor(getResources().getColor(R.color.default_image_color));
        // Only a successful load reports a show event; load errors are ignored.
        networkImageView.setResponseObserver(new CustomNetworkGifImageView.ResponseObserver() {
            @Override
            public void onError() {

            }

            @Override
            public void onResponse(byte[] bytes) {
                DuLog.info("LoopPlayGridGifView", tagName + " load gif image call back" + " index=" + index);
                GifFeedTracker.reportGifShow(getContext(), categoryName, gifInfo.joinTagNames(), gifInfo.getId());
            }
        });
        // Uses the loader RequestManager builds once, so every row shares it.
        networkImageView.setImageUrl(gifInfo.getPath(), RequestManager.getCachedImageLoader(getContext()));

    }

    private void openDetail(GifInfo info) {
        // The detail screen receives the picture id, its size, and this row's tag name as its
        // title.
        Intent intent = new Intent(getContext(), GifDetailActivity.class);
        intent.putExtra("pic_id", info.getId());
        intent.putExtra("image_width", info.getWidth());
        intent.putExtra("image_height", info.getHeight());
        intent.putExtra("title", tagName);
        getContext().startActivity(intent);
    }


    private void addGifViews() {
        DuLog.info("LoopPlayGridGifView", "addGifView");
        if(getChildCount() > 0) {
            // Old tiles are cleared so that a repeated setUpData does not stack extra children.
            removeAllViews();
        }
        for(int i=0; i < columnCount; i++) {
            final CustomNetworkGifImageView networkImageView = new CustomNetworkGifImageView(getContext());
            // The square size assumes four columns and three gaps: a 1080 px screen with a 12 px
            // span gives (1080 - 36) / 4 = 261 px. Fewer items keep the same size.
            int width = (containerWidth - imageSpan * 3)/4;
            LayoutParams params = new LayoutParams(width, width);
            if(i != 0) {
                // Only tiles after the first get a left gap, so three gaps separate four tiles.
                params.setMargins(imageSpan, 0, 0, 0);
            }

            networkImageView.setBackgroundColor(getResources().getColor(R.color.default_image_color));
            networkImageView.setLayoutParams(params);
            networkImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Captured per tile, so each click opens and reports its own item.
            final GifInfo gifInfo = gifItems.get(i);
            networkImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(gifInfo);
                    GifFeedTracker.reportGifClick(getContext(), categoryName, gifInfo.joinTagNames(), gifInfo.getId());
                }
            });
            addView(networkImageView);
        }
    }

    private void loadAllGifs() {
        DuLog.info("LoopPlayGridGifView", tagName + " loadAllGif enable play gif =" + playEnabled);
        for(int i=0; i < getChildCount(); i++) {
            loadGifPic(i);
        }
    }

    public void start() {
        DuLog.info("LoopPlayGridGifView", tagName + "start");
        if (gifItems.isEmpty()) {
            return;
        }
        // Stopping first resets every child before loading again.
        stop();
        playEnabled = true;
        loadAllGifs();
    }

    public void stop() {
        DuLog.info("LoopPlayGridGifView", tagName + " stop");
        playEnabled = false;
        for(int i=0; i < getChildCount(); i++) {
            CustomNetworkGifImageView view = (CustomNetworkGifImageView) getChildAt(i);
            view.stopGif();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DuLog.info("LoopPlayGridGifView", tagName + " onAttachedToWindow");
        loadAllGifs();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DuLog.info("LoopPlayGridGifView", tagName + " onDetachedFromWindow");
        for(int i=0; i < getChildCount(); i++) {
            CustomNetworkGifImageView view = (CustomNetworkGifImageView) getChildAt(i);
            view.onDetachedFromWindow();
        }
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setUpData(List<GifInfo> datas) {
        DuLog.info("LoopPlayGridGifView", tagName + " setUpData");
        // Null or empty input leaves the previous items and views untouched.
        if(datas == null || datas.isEmpty()) {
            DuLog.error("LoopPlayGridGifView", tagName + " setUpData fail, datas is empty");
            return;
        }
        gifItems.clear();
        // At most four items are kept; a list of six shows only its first four.
        int size = Math.min(4, datas.size());
        for(int i=0; i < size; i++) {
            gifItems.add(datas.get(i));
        }
        columnCount = gifItems.size();
        addGifViews();
    }
}
