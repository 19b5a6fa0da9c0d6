/*
 * Shared setup for video encoders fed from a Surface. The constructor rounds the frame size and
 * fills in defaults. createSurface builds the encoder format, configures the codec for encoding
 * and returns its input surface; subclasses then start the codec and drive output.
 */
package com.duapps.screen.recorder.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.duapps.screen.recorder.codec.MediaCodecWrapper;
import com.duapps.screen.recorder.codec.MediaUtil;
import com.duapps.screen.recorder.media.encoder.muxer.BaseEncoder;

@TargetApi(21)
public abstract class VideoEncoderBase extends BaseEncoder {
    private static int[] colorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };
    protected int width;
    protected int height;
    protected int frameRate = -1;
    private int bitrate = -1;
    /**
     * Seconds between key frames; 0 makes every frame a key frame.
     */
    private int iFrameInterval = 3;

    public VideoEncoderBase(int width, int height, int bitrate, int frameRate) {
        super();
        // Rounds up to the next multiple of 16, since (n + 15) & ~15 clears the low four bits:
        // 1080 becomes 1088 and 1920 stays 1920.
        this.width = ((width + 15) & ~15);
        this.height = ((height + 15) & ~15);
        log(
                "resize from [" + width + ", " + height + "] to [" + this.width
                        + ", " + this.height + "]");
        this.bitrate = bitrate;
        // A frame rate of zero or less falls back to 20.
        this.frameRate = frameRate <= 0 ? 20 : frameRate;
    }

    protected Surface createSurface(String mime, int displayWidth,
                                    int displayHeight) {
        // Clears both done flags so a new encoding session starts fresh.
        inputDone = false;
        outputDone = false;
        mediaFormat = MediaUtil.createEncoderFormat(mime, width, height, bitrate,
                frameRate,
                iFrameInterval, displayWidth, displayHeight,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Reads width, height, frame rate and bitrate back from the format so the fields match
        // what the codec is configured with.
        applyFormat(mediaFormat);
        log("format: " + mediaFormat);

        Surface surface = null;
        // Any failure in creating the codec, configuring it or getting its surface is swallowed
        // and shows up only as a null return.
        try {
            mediaCodec = MediaCodecWrapper.createEncoder(mime);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = mediaCodec.createInputSurface();
        } catch (Exception e) {
        }

        return surface;
    }

    /**
     * Takes effect only for formats built by a later createSurface call.
     */
    public void setIFrameInterval(int seconds) {
        iFrameInterval = seconds;
    }

    protected void applyFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    @Override
    public boolean isAudio() {
        return false;
    }
}
