package com.duapps.gifmaker.convert;

import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.source.FrameSource;

/**
 * Turns the frames of a source into a GIF file. The call blocks until the file is written or the
 * job ends, and reports progress on the way.
 */
public interface GifConverter {

    void encode(FrameSource source, String outputPath, ProgressListener listener);
}
