/*
 * Logs each muxer event under the tag given at construction, and the error and stopped callbacks
 * also file a problem report. Subclasses can call super to keep this logging while adding their
 * own handling, as the anonymous listener in the frame encoder does.
 */
package com.duapps.gifmaker.encode;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.muxer.MediaMuxerWrapper;

import java.util.Locale;

public class EncoderLogListener implements MediaMuxerWrapper.MuxerListener {
    private final String tag;

    public EncoderLogListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onStartRequested() {
        Logger.debug(tag, "mux onStarted");
    }

    @Override
    public void onAllSourcesStarted() {
        Logger.debug(tag, "onReachEOS");
    }

    @Override
    public void onProgress(long time, boolean canceled) {
        Logger.debug(tag, time + ":onTimeUpdate");
    }

    @Override
    public void onError(Exception e) {
        Logger.error(tag, "encode to video onError called", e);
        Logger.reportProblem("encode onError");
    }

    @Override
    public void onSaved(String path, long length) {
        Logger.debug(tag, String.format(Locale.US, "encode to path %s,length %d ms", path, length));
    }

    @Override
    public void onStopped() {
        Logger.reportProblem("should not call onCancelled");
    }
}
