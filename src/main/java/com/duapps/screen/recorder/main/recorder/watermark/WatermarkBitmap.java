/*
 * Builds a watermark decoration from a bundled image. The image is sized and placed on a reference
 * frame of 1920 by 1080 units matched to the video's aspect ratio, and the results are stored as
 * fractions.
 */
package com.duapps.screen.recorder.main.recorder.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;

/**
 * The app's watermark picture as a decoration over the video, sized and placed in fractions of
 * the frame.
 */
public class WatermarkBitmap extends DecorationConfig<Bitmap> {

    private static final float SW_MAX = 1920f;
    private static final float SH_MAX = 1080f;

    public WatermarkBitmap(float videoSWRatio) {
        if (videoSWRatio <= 0) {
            throw new IllegalArgumentException("sWToHRatio <= 0");
        }
        src = BitmapFactory.decodeResource(GIFMakerApp.getInstance().getResources(), R.drawable.durec_setting_watermark);
        float imageSWRatio = src.getWidth() / (float) src.getHeight();

        // Reference width is 1920 for landscape and 1080 otherwise, and the height follows from
        // the ratio: 16:9 gives 1920 by 1080 and 9:16 gives 1080 by 1920.
        float sWMax = SH_MAX;
        if (videoSWRatio > 1) {
            sWMax = SW_MAX;
        }
        float sHMax = sWMax / videoSWRatio;

        // The watermark is 400 units wide with a 24-unit margin from the right and bottom edges.
        float initWRatio = 400 / sWMax;
        float initMarginRatio = 24 / sWMax;

        ratio = true;
        width = initWRatio;
        height = (initWRatio * sWMax) / imageSWRatio / sHMax;
        // The center is placed so the image ends one margin from the right edge: for 1920 wide,
        // (1920 - 200 - 24) / 1920 = 0.883. For an image twice as wide as tall on a 1080-unit
        // height, height is 200 / 1080 and centerY is (1080 - 100 - 24) / 1080 = 0.885.
        centerX = (sWMax - initWRatio * sWMax / 2 - sWMax * initMarginRatio) / sWMax;
        centerY = (sHMax - initWRatio * sWMax / imageSWRatio / 2 - initMarginRatio * sWMax) / sHMax;
    }

}
