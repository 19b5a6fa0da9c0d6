package com.duapps.screen.recorder.codec;

import android.media.MediaFormat;

/**
 * Reads values from a {@link MediaFormat} without throwing for keys it does not hold.
 */
public class MediaFormatUtils {

    /**
     * Returns the integer stored under key, or 0 when the format is null or lacks the key.
     */
    public static int getInteger(MediaFormat format, String key) {
        if (format == null || !format.containsKey(key)) {
            return 0;
        }
        return format.getInteger(key);
    }
}
