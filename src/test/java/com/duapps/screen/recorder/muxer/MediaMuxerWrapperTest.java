package com.duapps.screen.recorder.muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.duapps.screen.recorder.codec.FrameReleaser;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.media.muxer.source.MediaSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A video source that, on start, adds its track, feeds three 4-byte samples 40 ms apart and
     * reports the end of its stream, or fails at once.
     */
    private static class FakeSource implements MediaSource, FrameReleaser {
        private final Exception failure;
        private Listener listener;
        private int trackIndex = -1;
        int releasedBuffers;
        boolean released;

        FakeSource(Exception failure) {
            this.failure = failure;
        }

        @Override
        public void start() {
            listener.onStarting(this, false);
            if (failure != null) {
                listener.onError(this, false, failure);
                return;
            }
            trackIndex = listener.onAddTrack(this, false, MediaFormat.createVideoFormat("video/avc", 320, 240));
            for (int i = 0; i < 3; i++) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, 4, i * 40000L, 0);
                listener.onFrame(this, false, new MediaBuffer(this, i, trackIndex, info,
                        ByteBuffer.wrap(new byte[]{1, 2, 3, 4}), i * 40000L));
            }
            listener.onStarted(this, false);
        }

        @Override
        public void release() {
            released = true;
            listener.onStopped(this, false);
        }

        @Override
        public void releaseOutputFrame(MediaBuffer frame, boolean render) {
            releasedBuffers++;
        }

        @Override
        public boolean isAudio() {
            return false;
        }

        @Override
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public int getTrackIndex() {
            return trackIndex;
        }

        @Override
        public boolean prepare() {
            return true;
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    }

    /**
     * Stops the sources once all of them reached their end, as FrameEncoder's muxer listener does.
     */
    private static class RecordingListener implements MediaMuxerWrapper.MuxerListener {
        MediaMuxerWrapper wrapper;
        String savedPath;
        long savedDuration = -1;
        Exception error;

        @Override
        public void onAllSourcesStarted() {
            wrapper.stopSources();
        }

        @Override
        public void onStartRequested() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onProgress(long progress, boolean audio) {
        }

        @Override
        public void onSaved(String path, long duration) {
            savedPath = path;
            savedDuration = duration;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    private MediaMuxerWrapper startWith(FakeSource source, RecordingListener listener, String path) {
        MediaMuxerWrapper wrapper = new MediaMuxerWrapper(listener);
        listener.wrapper = wrapper;
        wrapper.setPath(path);
        wrapper.addSource(source);
        assertTrue(wrapper.prepare());
        wrapper.startSources();
        return wrapper;
    }

    @Test
    public void finishedSourceIsSavedAndTheTempFileMovedIntoPlace() {
        String path = new File(folder.getRoot(), "out.mp4").getPath();
        FakeSource source = new FakeSource(null);
        RecordingListener listener = new RecordingListener();

        startWith(source, listener, path);

        assertNull(listener.error);
        assertEquals(path, listener.savedPath);
        assertEquals(80L, listener.savedDuration);
        assertTrue(new File(path).exists());
        assertFalse(new File(folder.getRoot(), ".recording/out.rec").exists());
        assertTrue(source.released);
        assertEquals(3, source.releasedBuffers);
    }

    @Test
    public void sourceErrorIsReportedAndNothingSaved() {
        String path = new File(folder.getRoot(), "failed.mp4").getPath();
        IOException failure = new IOException("encoder failed");
        RecordingListener listener = new RecordingListener();

        startWith(new FakeSource(failure), listener, path);

        assertSame(failure, listener.error);
        assertNull(listener.savedPath);
        assertFalse(new File(path).exists());
        assertFalse(new File(folder.getRoot(), ".recording/failed.rec").exists());
    }
}
