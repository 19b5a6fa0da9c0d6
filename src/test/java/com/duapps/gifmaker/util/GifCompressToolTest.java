package com.duapps.gifmaker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.encoder.BasicEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Shrinking a GIF to an app's size limit before sharing, as GifCompressDialog runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifCompressToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<int[]> progress = new ArrayList<>();

    private final ProgressListener recorder = new ProgressListener() {
        @Override
        public void onProgress(int current, int total) {
            progress.add(new int[]{current, total});
        }
    };

    @Test
    public void gifOverTheLimitIsReencodedSmallerThanTheLimit() throws Exception {
        File big = noiseGif(new File(folder.getRoot(), "big.gif"), 4);
        File out = new File(folder.getRoot(), "small.gif");
        long limit = big.length() * 6 / 10;

        new GifCompressTool().compressGif(big, out, limit, recorder);

        assertTrue(out.length() > 0);
        assertTrue(out.length() + " >= " + limit, out.length() < limit);
        GifDecoder shrunk = new GifDecoder(new InputSource.FileSource(out.getPath()));
        assertEquals(4, shrunk.getNumberOfFrames());
        assertEquals(400, shrunk.getDuration());
        assertTrue(shrunk.getWidth() < 160 && shrunk.getHeight() < 120);
        // One report before each frame, then the finished count.
        assertEquals(5, progress.size());
        assertArrayEquals(new int[]{0, 4}, progress.get(0));
        assertArrayEquals(new int[]{4, 4}, progress.get(4));
    }

    @Test
    public void gifUnderTheLimitIsCopiedUnchanged() throws Exception {
        File gif = noiseGif(new File(folder.getRoot(), "ok.gif"), 1);
        File out = new File(folder.getRoot(), "copy.gif");

        new GifCompressTool().compressGif(gif, out, gif.length() + 1, recorder);

        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(out.toPath()));
        assertArrayEquals(new int[]{100, 100}, progress.get(0));
    }

    @Test
    public void unreadableFileWritesNothing() throws Exception {
        File broken = folder.newFile("broken.gif");
        Files.write(broken.toPath(), new byte[4096]);
        File out = new File(folder.getRoot(), "out.gif");

        new GifCompressTool().compressGif(broken, out, 1024, recorder);

        // GifCompressDialog reports an empty or missing result as a failure.
        assertFalse(out.length() > 0);
        assertTrue(progress.isEmpty());
    }

    /**
     * Random pixels do not compress, so the file is large for its size.
     */
    private static File noiseGif(File file, int frames) throws Exception {
        Random random = new Random(7);
        BasicEncoder encoder = new BasicEncoder(6, 7, 6);
        encoder.onError(160, 120, file.getPath());
        for (int i = 0; i < frames; i++) {
            int[] pixels = new int[160 * 120];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = 0xFF000000 | random.nextInt(0x1000000);
            }
            encoder.onFrame(Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888), 100);
        }
        encoder.onStop();
        return file;
    }
}
