package com.duapps.screen.recorder.media.encoder.muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.duapps.screen.recorder.codec.MediaCodecWrapper;
import com.duapps.screen.recorder.muxer.MediaMuxerWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The encoder base under the muxer the way FrameEncoder joins them: at the encoder's end of
 * stream the muxer listener hears onAllSourcesStarted, stops the sources, and the file is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Feeds three 4-byte inputs 40 ms apart, then the end of stream, to Robolectric's codec, which
     * hands its input back as output.
     */
    private static class BufferEncoder extends BaseEncoder {
        private int queued;

        @Override
        public boolean prepare() {
            mediaCodec = MediaCodecWrapper.createEncoder("video/avc");
            mediaCodec.configure(MediaFormat.createVideoFormat("video/avc", 320, 240), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            return true;
        }

        @Override
        protected void feedInput() {
            int index = inputDone ? -1 : mediaCodec.dequeueInputBuffer(0);
            if (index >= 0) {
                boolean last = queued == 3;
                mediaCodec.getInputBuffer(index).put(new byte[]{1, 2, 3, 4});
                mediaCodec.queueInputBuffer(index, 0, last ? 0 : 4, queued * 40000L,
                        last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                inputDone = last;
                queued++;
            }
        }

        @Override
        public boolean isAudio() {
            return false;
        }
    }

    @Test
    public void endOfStreamStopsTheSourcesAndSavesTheFile() throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        final long[] savedDuration = {-1};
        final MediaMuxerWrapper[] wrapper = new MediaMuxerWrapper[1];
        wrapper[0] = new MediaMuxerWrapper(new MediaMuxerWrapper.MuxerListener() {
            @Override
            public void onAllSourcesStarted() {
                wrapper[0].stopSources();
            }

            @Override
            public void onStartRequested() {
            }

            @Override
            public void onStopped() {
                finished.countDown();
            }

            @Override
            public void onProgress(long progress, boolean audio) {
            }

            @Override
            public void onSaved(String path, long duration) {
                savedDuration[0] = duration;
                finished.countDown();
            }

            @Override
            public void onError(Exception e) {
                finished.countDown();
            }
        });
        File out = new File(folder.getRoot(), "out.mp4");
        wrapper[0].setPath(out.getPath());
        wrapper[0].setAudioEnabled(false);
        wrapper[0].addSource(new BufferEncoder());
        assertTrue(wrapper[0].prepare());
        wrapper[0].startSources();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(80, savedDuration[0]);
        assertTrue(out.exists());
    }
}
