package com.duapps.screen.recorder.media.demux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.duapps.screen.recorder.media.demux.model.MediaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DemuxerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseReadsSizeRotationDurationAndSamples() throws Exception {
        // 50 frames of 40 ms = 2 s, key frames every 25 samples, turned by 90 degrees
        File file = Mp4TestFile.write(folder.newFile("clip.mp4"), 640, 360, 90, 50, 40, 25);

        Demuxer demuxer = new Demuxer();
        demuxer.open(file.getPath());
        MediaInfo info = demuxer.parse();

        assertEquals(640, info.videoTrack.width);
        assertEquals(360, info.videoTrack.height);
        assertEquals(90, info.videoTrack.rotation);
        assertEquals(2000000L, info.trackHeader.durationUs);
        assertEquals(50, info.sampleTable.entries.length);
        assertArrayEquals(new long[]{0L, 1000000L}, info.sampleTable.syncTimes);
        assertEquals(1960000L, info.sampleTable.sampleTimes[49]);
        // The samples follow the 24-byte ftyp box and the 8-byte mdat header, 100 bytes each.
        assertEquals(32L + 100L * 49, info.sampleTable.offsets[49]);
        // 5000 bytes over 2 s
        assertEquals(20000, info.trackHeader.bitrate);
    }

    @Test
    public void fileWithoutMoovIsRejected() throws Exception {
        File file = folder.newFile("broken.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        out.close();

        Demuxer demuxer = new Demuxer();
        demuxer.open(file.getPath());
        try {
            demuxer.parse();
            fail("a file without moov must not parse");
        } catch (Demuxer.VideoParseException expected) {
            // expected
        }
    }
}
