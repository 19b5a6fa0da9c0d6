package com.duapps.gifmaker.encoder;

import static com.duapps.gifmaker.encoder.TestGifs.assertColourNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.simplendkgif.GifDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileGifEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesEncodedInParallelAreWrittenInOrderWithTheirDelays() throws Exception {
        // More frames than one pool round, each told apart by its colours.
        int frames = 12;
        File out = new File(folder.getRoot(), "sub/dir/video.gif");
        // GifTransformDialog's calls: open (which makes the missing folders), frames, stop.
        FrameListener encoder = new FileGifEncoder();
        encoder.open(64, 40, out.getPath());
        encoder.onStart();
        for (int i = 0; i < frames; i++) {
            Bitmap frame = TestGifs.halves(64, 40, colour(i), colour(frames - i));
            encoder.onFrame(frame, 100 + 10 * i);
            // The encoder keeps its own copy, so the caller may recycle at once.
            frame.recycle();
        }
        encoder.onStop();

        GifDecoder decoder = new GifDecoder();
        assertTrue(decoder.load(out.getPath()));
        for (int i = 0; i < frames; i++) {
            Bitmap frame = decoder.getFrame(i);
            assertEquals(64, frame.getWidth());
            assertEquals(40, frame.getHeight());
            assertEquals(100 + 10 * i, decoder.getDelay(i));
            assertColourNear(colour(i), frame.getPixel(5, 20), 24);
            assertColourNear(colour(frames - i), frame.getPixel(60, 20), 24);
        }
        assertColourNear(colour(0), decoder.getFrame(frames).getPixel(5, 20), 24);
    }

    @Test(expected = FileNotFoundException.class)
    public void outputFolderThatCannotBeMadeIsReported() throws Exception {
        File notADirectory = folder.newFile("plain.txt");
        new FileGifEncoder().open(10, 10, new File(notADirectory, "x/out.gif").getPath());
    }

    private static int colour(int index) {
        int[] palette = {0xFFE00000, 0xFF00C000, 0xFF0000E0, 0xFFE0E000, 0xFF00E0E0, 0xFFE000E0,
                0xFF804000, 0xFF008040, 0xFF400080, 0xFFFFFFFF, 0xFF000000, 0xFF808080, 0xFFFF8080};
        return palette[index];
    }
}
