package com.duapps.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.strategy.AdItem;

/**
 * Shows the media of a native ad: its main image.
 */
public class DuAdMediaView extends ImageView {
    private boolean autoPlay;

    public DuAdMediaView(Context context) {
        super(context);
    }

    public DuAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether a video ad starts playing by itself; the ads shown here are still images.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setNativeAd(AdItem ad) {
        ImageLoader.getInstance().displayImage(ad.getImageUrl(), this);
    }
}
