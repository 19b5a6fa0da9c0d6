package com.duapps.gifmaker.ui.dialog;

import static com.duapps.gifmaker.encoder.TestGifs.noiseGif;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Sharing a GIF to an app with a size limit, as EditResultActivity and ShareController do it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifCompressDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File result;
    private boolean failed;

    @Test
    public void gifOverTheLimitIsShrunkUnderItWithProgressShown() throws Exception {
        File big = noiseGif(new File(folder.getRoot(), "big.gif"), 4);
        long limit = big.length() * 6 / 10;

        GifCompressDialog dialog = compress(big, limit);

        assertFalse(failed);
        assertTrue(result.length() > 0);
        assertTrue(result.length() + " >= " + limit, result.length() < limit);
        GifDecoder shrunk = new GifDecoder(new InputSource.FileSource(result.getPath()));
        assertEquals(4, shrunk.getNumberOfFrames());
        assertEquals(400, shrunk.getDuration());
        assertTrue(shrunk.getWidth() < 160 && shrunk.getWidth() > 0);
        TextView progress = (TextView) dialog.findViewById(R.id.transform_progress_text);
        assertEquals("100%", progress.getText().toString());
        result.delete();
    }

    @Test
    public void unreadableFileIsReportedAsFailure() throws Exception {
        File broken = folder.newFile("broken.gif");
        java.nio.file.Files.write(broken.toPath(), new byte[4096]);

        compress(broken, 1024);

        assertTrue(failed);
        assertNull(result);
    }

    private GifCompressDialog compress(File gif, long limit) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch done = new CountDownLatch(1);
        GifCompressDialog dialog = new GifCompressDialog(activity);
        dialog.setFile(gif);
        dialog.setSizeLimit(limit);
        dialog.setAppName("LINE");
        dialog.setListener(new GifCompressDialog.CompressListener() {
            @Override
            public void onSuccess(File file) {
                result = file;
                done.countDown();
            }

            @Override
            public void onFailed() {
                failed = true;
                done.countDown();
            }
        });
        dialog.show();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
