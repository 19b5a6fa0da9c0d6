/*
 * Carries one codec buffer (its index, byte data, metadata and timestamp) together with the
 * FrameReleaser that owns it, so a consumer can hand the buffer back once done. Release forwards
 * to the releaser's releaseOutputFrame with a render flag.
 */
package com.duapps.screen.recorder.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Buffer data of a media codec, handed back through its listener when released.
 */
public class MediaBuffer {
    public int bufferIndex;
    public MediaCodec.BufferInfo bufferInfo;
    public ByteBuffer buffer;
    public long timestampUs;

    public int trackIndex;

    private FrameReleaser listener;

    public MediaBuffer(FrameReleaser listener,
                   int bufferIndex,
                   int trackIndex,
                   MediaCodec.BufferInfo bufferInfo,
                   ByteBuffer buffer,
                   long timestampUs) {
        this.listener = listener;

        this.bufferIndex = bufferIndex;
        this.trackIndex = trackIndex;
        this.bufferInfo = bufferInfo;
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    /**
     * This shorter form leaves trackIndex at 0 and bufferInfo null, and toString prints the null
     * bufferInfo as "null".
     */
    public MediaBuffer(FrameReleaser listener, int bufferIndex, ByteBuffer buffer, long timestampUs) {
        this.listener = listener;

        this.bufferIndex = bufferIndex;
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    public void release() {
        release(false);
    }

    /**
     * With no listener this does nothing. The render flag is passed through unchanged, and the
     * no-argument release passes false.
     */
    public void release(boolean render) {
        if(listener != null)
            listener.releaseOutputFrame(this, render);
    }

    /**
     * Returns 0 when no buffer is attached instead of failing.
     */
    public int remaining() {
        return buffer == null ? 0 : buffer.remaining();
    }

    @Override
    public String toString() {
        return "MediaBuffer[trackIndex:" + trackIndex +
                ", bufferIndex:" + bufferIndex +
                ", timeStampUs:" + timestampUs +
                ", bufferInfo:" + (bufferInfo == null ? "null" : "[offset:" + bufferInfo.offset +
                ", size:" + bufferInfo.size +
                ", pts:" + bufferInfo.presentationTimeUs +
                ", flags:" + bufferInfo.flags + "]") +
                "]";
    }
}
