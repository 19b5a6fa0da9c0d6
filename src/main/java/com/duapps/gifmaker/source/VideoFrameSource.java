/*
 * Exposes a local video file as a FrameSource. The constructor uses a MediaExtractor to find the
 * first video track and fill in the display size, the duration and a frame count at a fixed 40 ms
 * per frame. Single frames are fetched on demand through a ThumbGrabber that is created on the
 * first getFrame call. Errors during construction become IllegalArgumentException after the
 * extractor is released, and release frees both the extractor and any grabber.
 */
package com.duapps.gifmaker.source;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.duapps.screen.recorder.media.ThumbGrabber;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoFrameSource extends FrameSource {

    private final String path;
    /**
     * Stays open after construction with the video track selected, and is freed by release.
     */
    private final MediaExtractor extractor;

    private ThumbGrabber grabber;
    private long durationMs;
    private int frameCount;

    /**
     * @param path the path for a local video file
     */
    public VideoFrameSource(String path) {
        this.path = path;
        extractor = new MediaExtractor();
        try {
            MediaFormat format = null;
            extractor.setDataSource(path);
            int trackNum = extractor.getTrackCount();
            int videoTrackIndex = -1;
            // Only the first track whose MIME type starts with video/ is selected.
            for (int i = 0; i < trackNum; i++) {
                format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    videoTrackIndex = i;
                    Logger.warn("VideoImageSequence", "prepare format:" + format);
                    extractor.selectTrack(videoTrackIndex);
                    break;
                }
            }
            //视频文件还是音频文件，都会不满足
            if (format == null) {
                // format is null only when there are no tracks. With tracks but no video, it holds
                // the last track's format, which the key check below tests.
                extractor.release();
                throw new IllegalArgumentException(String.format(Locale.US, "%s cant be recognized, not format fetched", path));
            }

            // The duration, width and height keys are all required. A missing one releases the
            // extractor and throws.
            if (!format.containsKey(MediaFormat.KEY_DURATION)
                    || !format.containsKey(MediaFormat.KEY_WIDTH)
                    || !format.containsKey(MediaFormat.KEY_HEIGHT)) {
                extractor.release();
                throw new IllegalArgumentException(String.format(Locale.US, "%s cant be recognized,format broken", path));
            }

            //has rotate ,return the actual width and height
            int rotation;
            if (format.containsKey("rotation-degrees")) {
                rotation = format.getInteger("rotation-degrees");
            } else {
                rotation = 0;
            }
            // Angles that are not multiples of 90 are logged and treated as 0.
            if (rotation % 90 != 0) {
                //log an error!
                Logger.warn("see rotation " + rotation);
                rotation = 0;
            }
            // For 90 or 270 degrees the stored width and height are swapped, so 1920x1080 at 90
            // degrees becomes 1080x1920.
            if (rotation % 180 == 0) {
                setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
            } else {
                setWidth(format.getInteger(MediaFormat.KEY_HEIGHT));
                setHeight(format.getInteger(MediaFormat.KEY_WIDTH));
            }
            // KEY_DURATION is in microseconds. At 40 ms per frame, a 10000 ms video counts 250
            // frames, with any remainder truncated.
            durationMs = TimeUnit.MICROSECONDS.toMillis(format.getLong(MediaFormat.KEY_DURATION));
            //we use 40，0.04s，25fps
            frameCount = (int) (durationMs / 40);
        } catch (IOException e) {
            Logger.error("VideoImageSequence", "error on open media file", e);
            extractor.release();
            // An IOException from opening the file becomes an IllegalArgumentException that
            // carries its message.
            throw new IllegalArgumentException("cant open file " + path + " with info:" + e.getMessage());
        }
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(new File(path));
    }


    @Override
    public Frame getFrame(long timeMs, boolean wantExact) {
        Logger.warn("should not call this method in product");

        // Out-of-range times are only logged, and the request still goes to the grabber.
        if (timeMs < 0 || timeMs > durationMs) {
            Logger.warn("get time millis error");
        }

        // The grabber is created lazily. If opening it fails, it is reset to null so a later call
        // tries again, and this call returns null.
        if (grabber == null) {
            grabber = new ThumbGrabber();
            try {
                grabber.setVideoPath(path);
            } catch (IOException e) {
                Logger.error("VideoImageSequence", e);
                Logger.warn("open grabber failed");
                grabber = null;
                return null;
            }
        }

        Logger.error("VideoImageSequence", "get frame at " + TimeUnit.MILLISECONDS.toMicros(timeMs) + "of " + durationMs * 1000);
        // The grabber takes microseconds, and keyframe-only is the opposite of wanting the exact frame.
        Bitmap bitmap = grabber.getThumbnailAt(TimeUnit.MILLISECONDS.toMicros(timeMs), !wantExact);
        if (bitmap != null) {
            FrameSource.Frame frame = new FrameSource.Frame();
            // The grabber's bitmap is copied to a new immutable ARGB_8888 bitmap and the original
            // is recycled, so the Frame holds its own copy. The timestamp is set to 40.
            frame.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            frame.setTimestamp(40);
            bitmap.recycle();

            return frame;
        }

        return null;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }


    @Override
    public int getFrameCount() {
        return frameCount;
    }

    @Override
    public void release() {
        // The extractor is released first, then the grabber is stopped only if getFrame created
        // one.
        extractor.release();
        if (grabber != null) {
            grabber.stop();
        }

    }
}
