/*
 * Wraps a single video file directly as a VideoFrameSource without re-encoding, so progress goes
 * straight to complete. Only the first path is used.
 */
package com.duapps.gifmaker.decoder;

import com.duapps.gifmaker.decoder.ImageDecoder;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.source.VideoFrameSource;
import com.briromex.base.log.Logger;

public class VideoFileDecoder implements ImageDecoder {

    @Override
    public FrameSource decode(String[] inputPath, final ProgressListener progressListener) {
        if (inputPath.length != 1) {
            Logger.debug("path size not 1, real is" + inputPath.length);
        }

        VideoFrameSource videoFrameSource = new VideoFrameSource(inputPath[0]);
        progressListener.onProgress(1, 1);
        return videoFrameSource;
    }


    /**
     * Empty because decode does no long-running work to interrupt.
     */
    @Override
    public void cancel() {
    }
}
