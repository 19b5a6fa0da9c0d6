package com.duapps.screen.recorder.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaMetadataRetriever;

import com.duapps.screen.recorder.media.demux.Mp4TestFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sizeAndDurationComeFromTheRetrieverBitrateAndFrameRateFromTheDemuxer() throws Exception {
        // 75 frames of 100 bytes, 40 ms each: 3 s at 25 fps
        File file = Mp4TestFile.write(folder.newFile("clip.mp4"), 480, 272, 0, 75, 40, 25);
        // The host's retriever reads no file, so it is given what a device's would report.
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "272");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        MediaUtil.VideoMetaData data = MediaUtil.getVideoMetaData(path, true);

        assertNotNull(data);
        assertEquals("mp4", data.mimeType);
        assertEquals(480, data.width);
        assertEquals(272, data.height);
        assertEquals(3000, data.duration);
        assertEquals(25, data.frameRate);
        // 7500 bytes over 3 s
        assertEquals(20000, data.bitrate);
    }

    @Test
    public void noMimeTypeGivesNoBitrateOrFrameRate() throws Exception {
        File file = Mp4TestFile.write(folder.newFile("clip.mp4"), 480, 272, 0, 75, 40, 25);

        MediaUtil.VideoMetaData data = MediaUtil.getVideoMetaData(file.getPath(), true);

        assertEquals(0, data.bitrate);
        assertEquals(0, data.frameRate);
    }
}
