package com.duapps.gifmaker.decoder;

import static com.duapps.gifmaker.encoder.TestGifs.assertColourNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.duapps.gifmaker.encoder.TestGifs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.InputSource;

/**
 * GIF info as UsageReporter, the editor and the preview read it, and GIF playback as the result
 * screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifPlaybackTest {

    private static final int[] COLOURS = {0xFFE02020, 0xFF20A040, 0xFF2040E0};
    private static final long[] DELAYS = {100, 200, 300};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File writeGif() throws Exception {
        return TestGifs.writeGif(new File(folder.getRoot(), "three.gif"), 40, 30, COLOURS, COLOURS, DELAYS);
    }

    @Test
    public void gifInfoGivesSizeDurationFrameCountAndLength() throws Exception {
        File gif = writeGif();
        GifDecoder info = new GifDecoder(new InputSource.FileSource(gif.getPath()));
        assertEquals(40, info.getWidth());
        assertEquals(30, info.getHeight());
        assertEquals(600, info.getDuration());
        assertEquals(3, info.getNumberOfFrames());
        assertEquals(gif.length(), info.getSourceLength());
    }

    @Test(expected = IOException.class)
    public void gifInfoOfAFileThatIsNoGifFails() throws Exception {
        File text = folder.newFile("text.gif");
        java.nio.file.Files.write(text.toPath(), "hello".getBytes("US-ASCII"));
        new GifDecoder(new InputSource.FileSource(text.getPath()));
    }

    @Test
    public void gifImageViewAnimatesThroughTheFramesAndLoops() throws Exception {
        File gif = writeGif();
        GifImageView view = new GifImageView(RuntimeEnvironment.getApplication());
        view.setImageURI(Uri.fromFile(gif));
        Drawable drawable = view.getDrawable();
        assertTrue(drawable instanceof GifDrawable);
        assertTrue(((GifDrawable) drawable).isRunning());

        assertColourNear(COLOURS[0], shownColour(drawable), 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertColourNear(COLOURS[1], shownColour(drawable), 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertColourNear(COLOURS[2], shownColour(drawable), 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertColourNear(COLOURS[0], shownColour(drawable), 8);

        // Stopped, it stays on its frame.
        ((GifDrawable) drawable).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertColourNear(COLOURS[0], shownColour(drawable), 8);
    }

    private static int shownColour(Drawable drawable) {
        Bitmap canvasBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 30);
        drawable.draw(new Canvas(canvasBitmap));
        return canvasBitmap.getPixel(20, 15);
    }
}
