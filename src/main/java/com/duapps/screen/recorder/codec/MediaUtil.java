/*
 * Probes the device's MediaCodec encoders, builds video MediaFormat objects that fit them, and
 * reads basic metadata from video files. createEncoderFormat first tries a real encoder configure
 * with the requested size, bitrate and frame rate through testEncode; only if that fails does it
 * clamp the values to the first matching encoder's VideoCapabilities. selectColorFormat walks a
 * fixed candidate list, testing each with a decoder configure and then an encoder configure, and
 * caches the first that passes in a static field shared by all callers. getVideoMetaData reads
 * values with MediaMetadataRetriever and can refine bitrate and frame rate by parsing the file
 * with Demuxer.
 */
package com.duapps.screen.recorder.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.media.demux.Demuxer;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.media.demux.model.MediaInfo;

public class MediaUtil {

    /**
     * Color format chosen by selectColorFormat; -1 means none chosen yet. It is read once without
     * the lock and checked again under the MediaUtil.class lock.
     */
    private static int cachedColorFormat = -1;

    /**
     * Candidates tried in array order by selectColorFormat; the first one that both a decoder and
     * an encoder accept is kept.
     */
    private static int[] colorFormats =
        {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            24,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            2135033992,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        };

    private static final int[] profiles = new int[]{
        1, 0, 5, 7, 6
    };

    private static final int[] sampleRates = new int[]{
        44100, 32000, 16000, 22050, 11025, 8000, 47250, 48000
    };

    private static final int[] channelCounts = new int[]{
        2
    };

    private static final int[] channelConfigs = new int[]{
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.CHANNEL_IN_STEREO
    };


    /**
     * Bits per second at 0.25 bits per pixel per frame: 30 fps at 1280x720 gives 0.25 * 30 *
     * 921600 = 6912000, logged as about 6.59.
     */
    private static int estimateBitrate(int fps, int width, int height) {
        float scale = 0.25f;
        int bitrate = (int) (scale * fps * width * height);
        logInfo(String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024));
        return bitrate;
    }


    /**
     * Returns the cached format, or picks one on the first call using double-checked locking so
     * only one thread runs the codec probes. If no candidate passes, the cache stays -1 and -1 is
     * returned, so the next call probes again. The cache ignores mimeType, so the first caller's
     * type decides the value for every later type.
     */
    public static int selectColorFormat(String mimeType) {
        int ret = cachedColorFormat;
        if (ret < 0) {
            synchronized (MediaUtil.class) {
                if (cachedColorFormat < 0) {
                    for (int i = 0; i < colorFormats.length; i++) {
                        logInfo("selectColorFormat " + colorFormats[i]);
                        // Both checks create and release a real codec, which is why the result is
                        // cached.
                        if (isColorFormatSupported(mimeType, colorFormats[i])
                            && canEncodeWithLevel(mimeType, colorFormats[i], -1, -1)) {
                            ret = cachedColorFormat = colorFormats[i];
                            break;
                        }
                    }
                } else {
                    ret = cachedColorFormat;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first codec in MediaCodecList order whose direction matches encoder and that
     * lists mimeType, ignoring case, or null if none does. Later codecs for the same type are
     * never considered.
     */
    public static MediaCodecInfo selectCodec(String mimeType, boolean encoder) {
        logInfo("selectCodec:");
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder() != encoder)
                continue;

            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    logInfo("codec:" + codecInfo.getName() + ",MIME=" + type);
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Clamps the requested values to the chosen encoder's VideoCapabilities. Returns null below
     * API 21 or when no encoder handles mimeType.
     */
    private static MediaFormat buildVideoFormat(String mimeType, int videoWidth, int videoHeight, int bitrateBps, int frameRate,int iFrameInterval) {
        MediaFormat result = null;
        MediaCodecInfo codecInfo = MediaUtil.selectCodec(mimeType, true);
        if (codecInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Values adjusted to the codec's capabilities; kept as far as the checks got if one fails
            int videoFrameRate = frameRate;
            int videoBitrate = bitrateBps;
            int targetWidth = videoWidth;
            int targetHeight = videoHeight;
            try {
                MediaCodecInfo.VideoCapabilities videoCap = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
                logInfo("codec name:" + codecInfo.getName());
                logInfo("bitrate range:" + videoCap.getBitrateRange().toString());
                logInfo("supported widths:" + videoCap.getSupportedWidths().toString());
                logInfo("supported heights:" + videoCap.getSupportedHeights().toString());
                logInfo("supported frs:" + videoCap.getSupportedFrameRates().toString());
                logInfo("supported width alignment:" + videoCap.getWidthAlignment());
                logInfo("supported height alignment:" + videoCap.getHeightAlignment());
                logInfo("before check:");
                logInfo("areSizeAndRateSupported:" + videoCap.areSizeAndRateSupported(videoWidth, videoHeight, frameRate) + " <" + videoWidth + "x" + videoHeight + "," + frameRate + ">");
                logInfo("isSizeSupported:" + videoCap.isSizeSupported(videoWidth, videoHeight) + " <" + videoWidth + "x" + videoHeight + ">");
                // The frame rate is capped at the codec's overall maximum here and capped again
                // below for the final size.
                videoFrameRate = Math.min(frameRate, videoCap.getSupportedFrameRates().getUpper());
                // A bitrate at or above the codec maximum drops to two thirds of it; a 20000000
                // maximum gives 13333333.
                if (videoBitrate >= videoCap.getBitrateRange().getUpper()) {
                    videoBitrate = videoCap.getBitrateRange().getUpper() * 2 / 3;
                }
                if (!videoCap.isSizeSupported(videoWidth, videoHeight)) {
                    // Rounds each side up to a multiple of 16: 1080 becomes 1088, and 720 stays
                    // 720.
                    targetWidth = (targetWidth + 15) & ~15;
                    targetHeight = (targetHeight + 15) & ~15;
                    // Aspect ratio after rounding, used to derive one side from the other when a
                    // side must change.
                    float ratio = 1.0f * targetWidth / targetHeight;
                    if (!videoCap.getSupportedWidths().contains(targetWidth)) {
                        // This path always takes the maximum width, masked down to 16, and derives
                        // the height from the ratio: 2560x1440 with a 1920 maximum gives
                        // 1920x1088.
                        targetWidth = videoCap.getSupportedWidths().getUpper();
                        targetWidth = targetWidth & ~15;
                        targetHeight = (int) (targetWidth / ratio);
                        targetHeight = (targetHeight + 15) & ~15;
                    }
                    // The height range depends on the chosen width. An out-of-range height drops
                    // to that range's maximum, masked to 16, and the width is recomputed from the
                    // ratio and capped at the widest width allowed for the new height.
                    Range<Integer> heightRange = videoCap.getSupportedHeightsFor(targetWidth);
                    if (!heightRange.contains(targetHeight)) {
                        targetHeight = heightRange.getUpper();
                        targetHeight = targetHeight & ~15;
                        targetWidth = (int) (ratio * targetHeight);
                        targetWidth = Math.min((targetWidth + 15) & ~15,
                            videoCap.getSupportedWidthsFor(targetHeight).getUpper() & ~15);
                    }
                }
                // Final frame-rate cap for the chosen size; the double upper bound is truncated,
                // so 29.97 becomes 29.
                videoFrameRate = Math.min(videoFrameRate,
                    (int) videoCap.getSupportedFrameRatesFor(targetWidth, targetHeight)
                        .getUpper().doubleValue());
                logInfo("after check:");
                logInfo("areSizeAndRateSupported:" + videoCap.areSizeAndRateSupported(targetWidth, targetHeight, videoFrameRate) + " <" + targetWidth + "x" + targetHeight + "," + videoFrameRate + ">");
                logInfo("isSizeSupported:" + videoCap.isSizeSupported(targetWidth, targetHeight) + " <" + targetWidth + "x" + targetHeight + ">");
            } catch (Exception e) {
            }
            // No color format is set here; canEncodeWithLevel adds it to the returned format.
            result = MediaFormat.createVideoFormat(mimeType, targetWidth, targetHeight);
            result.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
            result.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
            result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        }
        return result;
    }

    /**
     * Builds the encoder format. A non-positive targetBitrate is replaced by estimateBitrate.
     * Values that a real encoder accepts unchanged are kept; otherwise they are clamped to the
     * first matching encoder's capabilities, as in buildVideoFormat, but widths below the minimum
     * are also handled. The color key is set only when positive, and profile and level only when
     * isProfileSupported confirms them.
     */
    public static MediaFormat createEncoderFormat(String mimeType, int width, int height, int targetBitrate,
                                                int targetFrameRate, int iFrameInterval, int profile, int level, int colorFormat) {

        int bitrateBps = targetBitrate;
        int videoWidth = width;
        int videoHeight = height;

        int videoFrameRate = targetFrameRate;
        if (bitrateBps <= 0) {
            bitrateBps = estimateBitrate(videoFrameRate, videoWidth, videoHeight);
        }
        // Passing -1 for profile and level keeps them out of the trial format, so this checks only
        // size, bitrate, frame rate and color format.
        boolean noCheck = testEncode(mimeType, videoWidth, videoHeight, bitrateBps, videoFrameRate, iFrameInterval, colorFormat, -1, -1);
        if (!noCheck) {
            MediaCodecInfo codecInfo = MediaUtil.selectCodec(mimeType, true);
            // Below API 21, or with no encoder for the type, the rejected values are used
            // unchanged.
            if (codecInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                try {
                    MediaCodecInfo.VideoCapabilities videoCap = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
                    logInfo("codec name:" + codecInfo.getName());
                    logInfo("bitrate range:" + videoCap.getBitrateRange().toString());
                    logInfo("supported widths:" + videoCap.getSupportedWidths().toString());
                    logInfo("supported heights:" + videoCap.getSupportedHeights().toString());
                    logInfo("supported frs:" + videoCap.getSupportedFrameRates().toString());
                    logInfo("supported width alignment:" + videoCap.getWidthAlignment());
                    logInfo("supported height alignment:" + videoCap.getHeightAlignment());
                    logInfo("before check:");
                    logInfo("areSizeAndRateSupported:" + videoCap.areSizeAndRateSupported(videoWidth, videoHeight, videoFrameRate) + " <" + videoWidth + "x" + videoHeight + "," + videoFrameRate + ">");
                    logInfo("isSizeSupported:" + videoCap.isSizeSupported(videoWidth, videoHeight) + " <" + videoWidth + "x" + videoHeight + ">");
                    videoFrameRate = Math.min(videoFrameRate, videoCap.getSupportedFrameRates().getUpper());
                    if (bitrateBps >= videoCap.getBitrateRange().getUpper()) {
                        bitrateBps = videoCap.getBitrateRange().getUpper() * 2 / 3;
                    }
                    if (!videoCap.isSizeSupported(videoWidth, videoHeight)) {
                        videoWidth = (videoWidth + 15) & ~15;
                        videoHeight = (videoHeight + 15) & ~15;
                        float ratio = 1.0f * videoWidth / videoHeight;
                        if (!videoCap.getSupportedWidths().contains(videoWidth)) {
                            // Unlike buildVideoFormat, a width below the supported range is
                            // replaced by the minimum width, masked to a multiple of 16, rather
                            // than by the maximum.
                            if (videoWidth > videoCap.getSupportedWidths().getUpper()) {
                                videoWidth = videoCap.getSupportedWidths().getUpper();
                                videoWidth = videoWidth & ~15;
                                videoHeight = (int) (videoWidth / ratio);
                                videoHeight = (videoHeight + 15) & ~15;
                            } else {
                                videoWidth = videoCap.getSupportedWidths().getLower();
                                videoWidth = videoWidth & ~15;
                                videoHeight = (int) (videoWidth / ratio);
                                videoHeight = (videoHeight + 15) & ~15;
                            }
                        }
                        Range<Integer> heightRange = videoCap.getSupportedHeightsFor(videoWidth);
                        if (!heightRange.contains(videoHeight)) {
                            videoHeight = heightRange.getUpper();
                            videoHeight = videoHeight & ~15;
                            videoWidth = (int) (ratio * videoHeight);
                            videoWidth = Math.min((videoWidth + 15) & ~15,
                                videoCap.getSupportedWidthsFor(videoHeight).getUpper() & ~15);
                        }
                    }
                    videoFrameRate = Math.min(videoFrameRate,
                        (int) videoCap.getSupportedFrameRatesFor(videoWidth, videoHeight)
                            .getUpper().doubleValue());

                    logInfo("after check:");
                    logInfo("areSizeAndRateSupported:" + videoCap.areSizeAndRateSupported(videoWidth, videoHeight, videoFrameRate) + " <" + videoWidth + "x" + videoHeight + "," + videoFrameRate + ">");
                    logInfo("isSizeSupported:" + videoCap.isSizeSupported(videoWidth, videoHeight) + " <" + videoWidth + "x" + videoHeight + ">");
                } catch (Exception e) {
                }
            }
        } else {
            // The values already passed a real configure, so the capabilities are only logged.
            logCodecCapabilities(mimeType, videoWidth, videoHeight, videoFrameRate);
        }

        MediaFormat result = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);

        result.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps);
        result.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
        result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // A zero or negative colorFormat leaves the key unset.
        if (colorFormat > 0) {
            result.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        }

        // The profile is set only if the encoder lists it and a trial configure with it succeeds;
        // the level is added only when positive.
        if (isProfileSupported(mimeType, profile, level, colorFormat)) {
            result.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (level > 0)
                result.setInteger(MediaFormat.KEY_LEVEL, level);
        }

        return result;
    }

    /**
     * Tests a color format by configuring a decoder with a 1280x720, 24 fps format that carries
     * the color key. Any exception counts as unsupported, and the codec is released in every case.
     */
    private static boolean isColorFormatSupported(String mimeType, int colorFormat) {
        boolean ret = false;
        MediaCodecWrapper codec = null;
        MediaFormat test = MediaFormat.createVideoFormat(mimeType, 1280, 720);
        test.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        try {
            codec = MediaCodecWrapper.createDecoder(mimeType);
            test.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            codec.configure(test, null,
                null, 0);
            ret = true;
        } catch (Exception e) {
            Logger.logException("MediaUtil", e);
        } finally {
            if (codec != null) {
                codec.release();
            }
        }

        return ret;

    }

    /**
     * True only when both sides are strictly above the encoder's minimum width and height, so a
     * width equal to the minimum gives false. Maximums are not checked, and the result is false
     * below API 21 or when there is no encoder.
     */
    public static boolean canEncodeSize(String mimeType, int width, int height) {
        boolean ret = false;
        MediaCodecInfo codecInfo = MediaUtil.selectCodec(mimeType, true);
        if (codecInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCap = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
            if (videoCap.getSupportedWidths().getLower() < width && videoCap.getSupportedHeights().getLower() < height) {
                ret = true;
            }
        }
        return ret;

    }

    /**
     * A negative profile returns false at once. Otherwise the first matching encoder must list the
     * profile among its profile levels, and canEncodeWithLevel must then configure with it. The
     * trial is repeated for each listed entry with that profile, always with the same arguments.
     */
    public static boolean isProfileSupported(String mimeType, int profile, int level, int colorFormat) {
        boolean supportValue = false;
        if (profile >= 0) {
            MediaCodecInfo codecInfo = selectCodec(mimeType, true);
            if (codecInfo != null) {
                MediaCodecInfo.CodecProfileLevel[] profileLevels =
                    codecInfo.getCapabilitiesForType(mimeType).profileLevels;
                for (MediaCodecInfo.CodecProfileLevel pl : profileLevels) {
                    if (pl.profile == profile) {
                        if (MediaUtil.canEncodeWithLevel(mimeType, colorFormat, profile, level)) {
                            return true;
                        }
                    }
                }
                return supportValue;
            }
        }
        return supportValue;
    }

    /**
     * Fields filled by getVideoMetaData. Numbers are 0 when the source gave no value, mimeType
     * keeps only the part after the slash, and frameRate is set only when demuxing is requested.
     */
    public static class VideoMetaData {
        public String mimeType;
        public int bitrate;
        public int duration;
        public int width;
        public int height;
        public int frameRate;
        /**
         * Parsed from the retriever's date string; 0 when it is empty or does not parse as a long.
         */
        public long date;

        @Override public String toString() {
            return "VideoMetaData{"
              + "type='"
              + mimeType
              + '\''
              + ", bitrate="
              + bitrate
              + ", duration="
              + duration
              + ", width="
              + width
              + ", height="
              + height
              + ", fps="
              + frameRate
              + ", date="
              + date
              + '}';
        }
    }

    /**
     * Returns null if the retriever cannot open the source. With withDemux, the file is also
     * parsed by Demuxer to replace the bitrate and to derive an average frame rate from the sample
     * count over the duration.
     */
    public static VideoMetaData getVideoMetaData(String srcPath, boolean withDemux) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Log.d("MediaUtil", "getVideoMetaData: path = " + srcPath);
        try {
            mmr.setDataSource(srcPath);
        } catch (Exception ex) {
            Logger.logError("MediaUtil", "error file:" + srcPath, ex);
            UsageReporter.reportError(ex, "getVideoMetaData failed", srcPath);
            // Released here as well, because this early return skips the later release.
            ExifHelper.releaseQuietly(mmr);
            return null;
        }

        String type = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String date = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

        VideoMetaData md = new VideoMetaData();
        // Keeps the subtype: "video/mp4" becomes "mp4".
        md.mimeType = TextUtils.isEmpty(type) ? "" : type.split("/")[1];
        // Null or empty strings map to 0.
        md.bitrate = TextUtils.isEmpty(bitrate) ? 0 : Integer.parseInt(bitrate);
        md.duration = TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
        md.width = TextUtils.isEmpty(width) ? 0 : Integer.parseInt(width);
        md.height = TextUtils.isEmpty(height) ? 0 : Integer.parseInt(height);
        // The retriever is released before the demux step, which opens the file on its own.
        ExifHelper.releaseQuietly(mmr);
        try {
            // A date that fails to parse becomes 0 instead of propagating.
            md.date = TextUtils.isEmpty(date) ? 0 : Long.parseLong(date);
        } catch (NumberFormatException e) {
            md.date = 0;
        }

        if (withDemux) {
            // Stays empty when parsing fails, the sample table has no offsets or the duration is
            // zero, which leaves frameRate at 0.
            String varianceFrameRate = "";
            Demuxer demux = new Demuxer();
            try {
                demux.open(srcPath);
                MediaInfo info = demux.parse();
                if (info != null && info.sampleTable.offsets != null) {
                    bitrate = info.trackHeader.bitrate + "";
                    if (info.trackHeader.durationUs != 0) {
                        // Average fps is entries * 1000000 / durationUs with integer division: 300
                        // samples over 10000000 us gives 30.
                        varianceFrameRate = (info.sampleTable.entries.length * 1000000L) / info.trackHeader.durationUs + "";
                    }
                }
            } catch (Demuxer.VideoParseException e) {
                e.printStackTrace();
            }
            // Uses the demuxer bitrate when one was found, else the retriever string; both fields
            // become 0 when the retriever gave no MIME type.
            md.bitrate = TextUtils.isEmpty(type) || TextUtils.isEmpty(bitrate) ? 0 : Integer.parseInt(bitrate);
            md.frameRate = TextUtils.isEmpty(type) || TextUtils.isEmpty(varianceFrameRate) ? 0 : Integer.parseInt(varianceFrameRate);
        }

        return md;
    }


    private static void logInfo(String s) {
        Log.i("MediaUtil", s);
    }

    /**
     * Checks a fixed test format from buildVideoFormat (1280x720, 1000000 bps, 24 fps, key-frame
     * interval 5) with the given color format, profile and level. A non-positive color format or
     * profile leaves that key out, and the level is set only together with a profile. Any
     * exception gives false, and the encoder is released in every case.
     */
    private static boolean canEncodeWithLevel(String mimeType, int colorFormat, int profile, int level) {
        boolean result = false;
        MediaFormat test = MediaUtil.buildVideoFormat(mimeType, 1280, 720, 1000000, 24, 5);
        // Create the actual encoder and try configuring it with the target format.
        MediaCodecWrapper encoder = null;
        try {
            encoder = MediaCodecWrapper.createEncoder(mimeType);
            if (colorFormat > 0) {
                test.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            }
            if (profile > 0) {
                test.setInteger(MediaFormat.KEY_PROFILE, profile);
                if (level > 0)
                    test.setInteger(MediaFormat.KEY_LEVEL, level);
            }
            encoder.configure(test, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            result = true;
        } catch (Exception e) {
            Logger.logException("MediaUtil", e);
        } finally {
            logInfo("release enc " + (encoder != null));
            if (encoder != null) {
                encoder.release();
            }
        }
        return result;
    }

    /**
     * Tries a real configure with exactly the requested values; true means the encoder accepted
     * them. The profile and level keys follow the same positive-only rules as canEncodeWithLevel,
     * and the encoder is released in the finally block even on success.
     */
    private static boolean testEncode(String mimeType, int w, int h, int targetBitrate,
                                      int targetFrameRate, int iFrameInterval, int colorFormat, int profile, int level) {
        MediaFormat testFormat = MediaFormat.createVideoFormat(mimeType, w, h);

        testFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
        testFormat.setInteger(MediaFormat.KEY_FRAME_RATE, targetFrameRate);
        testFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        if (colorFormat > 0) {
            testFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        }
        if (profile > 0) {
            testFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (level > 0)
                testFormat.setInteger(MediaFormat.KEY_LEVEL, level);
        }

        MediaCodecWrapper encoder = null;
        try {
            encoder = MediaCodecWrapper.createEncoder(mimeType);
            encoder.configure(testFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Logger.logException("MediaUtil", e);
            return false;
        } finally {
            logInfo("release enc " + (encoder != null));
            if (encoder != null) {
                encoder.release();
            }
        }
    }

    /**
     * Logs only: exceptions are caught and nothing is returned.
     */
    private static void logCodecCapabilities(String mimeType, int width, int height, int frameRate) {
        MediaCodecInfo codecInfo = MediaUtil.selectCodec(mimeType, true);
        if (codecInfo != null) {
            try {
                logInfo("codec name:" + codecInfo.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaCodecInfo.VideoCapabilities videoCap = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();

                    logInfo("bitrate range:" + videoCap.getBitrateRange().toString());
                    logInfo("supported widths:" + videoCap.getSupportedWidths().toString());
                    logInfo("supported heights:" + videoCap.getSupportedHeights().toString());
                    logInfo("supported frs:" + videoCap.getSupportedFrameRates().toString());
                    logInfo("supported width alignment:" + videoCap.getWidthAlignment());
                    logInfo("supported height alignment:" + videoCap.getHeightAlignment());
                    logInfo("areSizeAndRateSupported:" + videoCap.areSizeAndRateSupported(width, height, frameRate) + " <" + width + "x" + height + "," + frameRate + ">");
                    logInfo("isSizeSupported:" + videoCap.isSizeSupported(width, height) + " <" + width + "x" + height + ">");
                }
            } catch (Exception e) {
            }
        }
    }

}
