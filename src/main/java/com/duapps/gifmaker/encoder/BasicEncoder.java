package com.duapps.gifmaker.encoder;

import android.graphics.Bitmap;

import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.simplendkgif.GifEncoder;
import com.briromex.base.log.Logger;

import java.io.FileNotFoundException;

/**
 * 基础的 GIF 编码器
 */
public class BasicEncoder implements FrameListener {
    /**
     * Frames go to this encoder only after open has opened it with the output size and path;
     * onStop closes it.
     */
    private final GifEncoder encoder = new GifEncoder();
    private final int[] settings;

    public BasicEncoder() {
        this(6, 7, 6);
    }

    /**
     * The three values are kept in this order and passed unchanged to GifEncoder.open as quality,
     * border and dither.
     */
    public BasicEncoder(int quality, int border, int dither) {
        Logger.log("BasicEncoder", quality + ":" + border + ":" + dither);
        settings = new int[]{quality, border, dither};
    }

    @Override
    public void onStart() {
        // no logic here
        Logger.log("BasicEncoder", "no logic here");
    }

    @Override
    public void open(int outWidth, int outHeight, String outputPath) throws FileNotFoundException {
        // Opening happens here, so onFrame and onStop are only valid after this call.
        encoder.open(outWidth, outHeight, outputPath
                , settings[0], settings[1], settings[2]);
    }

    @Override
    public void onFrame(Bitmap bitmap, long millisPerFrame) {
        encoder.addFrame(bitmap, millisPerFrame);
    }

    @Override
    public void onStop() {
        encoder.close();
    }
}
