package com.duapps.screen.recorder.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.duapps.screen.recorder.media.demux.Mp4TestFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void videoMetaDataComesFromTheDemuxer() throws Exception {
        // 75 frames of 40 ms: 3 s at 25 fps
        File file = Mp4TestFile.write(folder.newFile("clip.mp4"), 480, 272, 0, 75, 40, 25);

        MediaUtil.VideoMetaData data = MediaUtil.getVideoMetaData(file.getPath(), true);

        assertNotNull(data);
        assertEquals(480, data.width);
        assertEquals(272, data.height);
        assertEquals(3000, data.duration);
        assertEquals(25, data.frameRate);
    }
}
