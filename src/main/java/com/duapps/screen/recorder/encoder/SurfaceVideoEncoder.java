/*
 * Video encoder whose frames arrive through an input Surface rather than input buffers. prepare
 * creates the surface for the given display size and starts the codec, callers render into
 * getSurface, and end of stream is signalled on the codec and followed by a final drain.
 */
package com.duapps.screen.recorder.encoder;

import android.view.Surface;

public class SurfaceVideoEncoder extends VideoEncoderBase {
    private int displayWidth = -1;
    private int displayHeight = -1;
    protected Surface surface;

    public SurfaceVideoEncoder(int width, int height, int bitrate,
                               int frameRate, int displayWidth, int displayHeight) {
        super(width, height, bitrate, frameRate);
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public boolean prepare() {
        boolean re = false;
        log("prepare: ");

        try {
            // A null surface means creating or configuring the codec failed; start is called only
            // once a surface exists.
            surface = createSurface("video/avc", displayWidth, displayHeight);

            if (surface == null) {
                log("prepare error");
            } else {
                mediaCodec.start();
                log("prepare finishing");
                re = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("prepare error");
        }
        return re;
    }

    /**
     * Left empty because frames reach the codec through the surface.
     */
    @Override
    protected void feedInput() {
    }

    @Override
    public boolean drain() {
        return super.drain();
    }

    @Override
    public void release() {
        // The surface is released and cleared before the base release, so a second call skips it.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.release();
    }

    @Override
    public boolean signalEndOfInputStream() {
        // inputDone makes this run once; an IllegalStateException from the codec is ignored, so
        // the flag is still set and the remaining output is drained.
        if (!inputDone) {
            log("sending EOS to encoder");
            if (mediaCodec != null) {
                try {
                    mediaCodec.signalEndOfInputStream();
                } catch (IllegalStateException e) {
                    // ignore
                }
            }
            inputDone = true;
            drain();
        }
        return true;
    }

    public Surface getSurface() {
        return surface;
    }

}
