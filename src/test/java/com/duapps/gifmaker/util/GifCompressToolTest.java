package com.duapps.gifmaker.util;

import static com.duapps.gifmaker.encoder.TestGifs.noiseGif;
import static org.junit.Assert.assertArrayEquals;

import com.duapps.gifmaker.callback.ProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A GIF already under an app's size limit, as GifCompressDialog hands it to the tool: it is
 * copied, not re-encoded. GifCompressDialogTest covers the shrinking and the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class GifCompressToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gifUnderTheLimitIsCopiedUnchanged() throws Exception {
        File gif = noiseGif(new File(folder.getRoot(), "ok.gif"), 1);
        File out = new File(folder.getRoot(), "copy.gif");
        final List<int[]> progress = new ArrayList<>();

        new GifCompressTool().compressGif(gif, out, gif.length() + 1, new ProgressListener() {
            @Override
            public void onProgress(int current, int total) {
                progress.add(new int[]{current, total});
            }
        });

        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(out.toPath()));
        assertArrayEquals(new int[]{100, 100}, progress.get(0));
    }
}
