package com.duapps.gifmaker.encoder;

import static com.duapps.gifmaker.encoder.TestGifs.assertColourNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.duapps.gif.emoji.gifmaker.R;

import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.simplendkgif.GifDecoder;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.ui.activity.PreviewActivity;
import com.duapps.gifmaker.ui.activity.ResultPageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.droidsonroids.gif.InputSource;

@RunWith(RobolectricTestRunner.class)
public class BasicEncoderTest {

    private static final int[] LEFT = {0xFFE02020, 0xFF20A040, 0xFF2040E0};
    private static final int[] RIGHT = {0xFFFFFFFF, 0xFF000000, 0xFFF0C000};
    private static final long[] DELAYS = {200, 100, 300};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesWrittenAsTheCameraDoesDecodeBackWithSizeDelaysAndColours() throws Exception {
        File out = new File(folder.getRoot(), "shot.gif");
        // CaptureActivity's calls: open with the output size, then frames with their delays, then stop.
        FrameListener encoder = new BasicEncoder(6, 7, 6);
        encoder.open(80, 60, out.getPath());
        encoder.onStart();
        for (int i = 0; i < DELAYS.length; i++) {
            encoder.onFrame(TestGifs.halves(80, 60, LEFT[i], RIGHT[i]), DELAYS[i]);
        }
        encoder.onStop();

        // Through the native stand-in decoder (GifFileDecoder's single-frame path).
        GifDecoder nativeDecoder = new GifDecoder();
        assertTrue(nativeDecoder.load(out.getPath()));
        for (int i = 0; i < DELAYS.length; i++) {
            Bitmap frame = nativeDecoder.getFrame(i);
            assertEquals(80, frame.getWidth());
            assertEquals(60, frame.getHeight());
            assertEquals(DELAYS[i], nativeDecoder.getDelay(i));
            assertColourNear(LEFT[i], frame.getPixel(10, 30), 8);
            assertColourNear(RIGHT[i], frame.getPixel(70, 30), 8);
        }
        // A fourth frame does not exist: the index wraps to the first.
        assertColourNear(LEFT[0], nativeDecoder.getFrame(3).getPixel(10, 30), 8);

        // Through Glide's decoder, which the GIF library stand-in uses for the app's GIF info.
        pl.droidsonroids.gif.GifDecoder glideDecoder =
                new pl.droidsonroids.gif.GifDecoder(new InputSource.FileSource(out.getPath()));
        assertEquals(80, glideDecoder.getWidth());
        assertEquals(60, glideDecoder.getHeight());
        assertEquals(3, glideDecoder.getNumberOfFrames());
        Bitmap buffer = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int i = DELAYS.length - 1; i >= 0; i--) {
            glideDecoder.seekToFrame(i, buffer);
            assertEquals(DELAYS[i], glideDecoder.getFrameDuration(i));
            assertColourNear(LEFT[i], buffer.getPixel(10, 30), 8);
            assertColourNear(RIGHT[i], buffer.getPixel(70, 30), 8);
        }
    }

    @Test
    public void manyColoursAndLargeFramesStayCloseToTheInput() throws Exception {
        // A smooth gradient needs more than 256 colours and more LZW codes than one table holds.
        int width = 320;
        int height = 240;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = 0xFF000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x60;
            }
        }
        Bitmap gradient = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File out = new File(folder.getRoot(), "gradient.gif");
        BasicEncoder encoder = new BasicEncoder(4, 5, 4);
        encoder.open(width, height, out.getPath());
        encoder.onFrame(gradient, 40);
        encoder.onStop();

        GifDecoder decoder = new GifDecoder();
        assertTrue(decoder.load(out.getPath()));
        Bitmap frame = decoder.getFrame(0);
        long error = 0;
        for (int i = 0; i < pixels.length; i += 7) {
            int actual = frame.getPixel(i % width, i / width);
            error += Math.abs(((pixels[i] >> 16) & 0xFF) - ((actual >> 16) & 0xFF))
                    + Math.abs(((pixels[i] >> 8) & 0xFF) - ((actual >> 8) & 0xFF))
                    + Math.abs((pixels[i] & 0xFF) - (actual & 0xFF));
        }
        double meanError = error / (3.0 * ((pixels.length + 6) / 7));
        assertTrue("mean channel error " + meanError, meanError < 12);
    }

    @Test(expected = FileNotFoundException.class)
    public void openingAnOutputThatCannotBeCreatedThrows() throws Exception {
        File notADirectory = folder.newFile("plain.txt");
        new BasicEncoder().open(10, 10, new File(notADirectory, "out.gif").getPath());
    }

    @Test
    public void unreadableFileDoesNotLoad() throws Exception {
        File text = folder.newFile("not-a-gif.gif");
        java.nio.file.Files.write(text.toPath(), "GIF89a but not really".getBytes("US-ASCII"));
        GifDecoder decoder = new GifDecoder();
        assertTrue(!decoder.load(text.getPath()));
        assertEquals(null, decoder.getFrame(0));
    }

    @Test
    public void framesHandedToThePreviewAreSavedAndTheResultPageShowsTheGif() throws Exception {
        Intent result = saveOnThePreview(new CopyOnWriteArrayList<Thread>());

        assertEquals(ResultPageActivity.class.getName(), result.getComponent().getClassName());
        File gif = new File(((Uri) result.getParcelableExtra("source_path")).getPath());
        pl.droidsonroids.gif.GifDecoder decoder =
                new pl.droidsonroids.gif.GifDecoder(new InputSource.FileSource(gif.getPath()));
        assertEquals(40, decoder.getWidth());
        // GifEncoder2(20) over 500 ms takes 20 * 500 / 1000 + 1 frames.
        assertEquals(11, decoder.getNumberOfFrames());
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        decoder.seekToFrame(10, frame);
        assertColourNear(LEFT[2], frame.getPixel(20, 15), 8);
    }

    @Test
    public void thePreviewEncodesOffTheMainThread() throws Exception {
        List<Thread> readers = new CopyOnWriteArrayList<Thread>();
        assertNotNull("result page started", saveOnThePreview(readers));

        assertEquals(12, readers.size());
        for (Thread reader : readers) {
            assertNotSame(Looper.getMainLooper().getThread(), reader);
        }
    }

    /**
     * Hands a 40x30, 500 ms source of one colour to the preview screen, taps save and returns the
     * screen it starts. readers gets the thread of each frame read.
     */
    private static Intent saveOnThePreview(final List<Thread> readers) throws Exception {
        final Constructor<FrameSource.Frame> newFrame =
                FrameSource.Frame.class.getDeclaredConstructor(FrameSource.class);
        newFrame.setAccessible(true);
        FrameSource source = new FrameSource() {
            public Uri getUri() { return null; }
            public Frame getFrame(long timeMillis, boolean wantExact) {
                readers.add(Thread.currentThread());
                try {
                    Frame frame = newFrame.newInstance(this);
                    frame.setBitmap(TestGifs.halves(40, 30, LEFT[2], LEFT[2]));
                    return frame;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            public long getDuration() { return 500; }
            public void release() { }
            public int getFrameCount() { return 11; }
        };
        Activity caller = Robolectric.setupActivity(Activity.class);
        PreviewActivity.start(caller, source);
        Intent shown = shadowOf(caller).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shown).setup().get();

        preview.findViewById(R.id.save).performClick();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(preview).getNextStartedActivity();
            Thread.sleep(10);
        }
        return next;
    }
}
