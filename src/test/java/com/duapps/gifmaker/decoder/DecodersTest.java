package com.duapps.gifmaker.decoder;

import static com.duapps.gifmaker.encoder.TestGifs.assertColourNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.encoder.TestGifs;
import com.duapps.gifmaker.simplendkgif.GifDecoder;
import com.duapps.gifmaker.ui.dialog.GifTransformDialog;
import com.duapps.gifmaker.util.VideoToImageDecoder;
import com.duapps.screen.recorder.utils.Size;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Importing pictures, a GIF or a video for the editor. The step that encodes the frames into an
 * mp4 (and the one that decodes a video) needs MediaCodec, which has no codecs under Robolectric:
 * these tests cover what runs before it, and the error each job reports there.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AtomicInteger progressCalls = new AtomicInteger();
    private final ProgressListener progress = new ProgressListener() {
        @Override
        public void onProgress(int current, int total) {
            progressCalls.incrementAndGet();
        }
    };

    @Test
    public void oneFrameGifIsReadAtItsSizeThenStopsAtTheCodec() throws Exception {
        File gif = TestGifs.writeGif(new File(folder.getRoot(), "one.gif"), 41, 30,
                new int[]{0xFFE02020}, new int[]{0xFF2040E0}, new long[]{300});

        // GifFileDecoder's one-frame branch reads the picture and its delay this way.
        GifDecoder reader = new GifDecoder();
        assertTrue(reader.load(gif.getPath()));
        Bitmap frame = reader.getFrame(0);
        assertEquals(41, frame.getWidth());
        assertColourNear(0xFFE02020, frame.getPixel(5, 15), 8);
        assertColourNear(0xFF2040E0, frame.getPixel(35, 15), 8);
        assertEquals(300, reader.getDelay(0));

        // The GIF's size, rounded down to even sides, is what the mp4 encoder is set up for.
        assertEquals("failed on init codec for size w40 h30 ", decodeError(new GifFileDecoder(), gif));
        assertEquals(0, progressCalls.get());
    }

    @Test
    public void picturesAreSizedUprightByTheirExifRotation() throws Exception {
        File turned = jpeg("turned.jpg", 64, 24, ExifInterface.ORIENTATION_ROTATE_90);
        File plain = jpeg("plain.jpg", 64, 24, ExifInterface.ORIENTATION_NORMAL);

        // The first picture gives the output size: a quarter turn swaps its sides.
        assertEquals("failed on init codec for size w24 h64 ",
                decodeError(new ImageSetDecoder(200), turned, plain));
        assertEquals("failed on init codec for size w64 h24 ",
                decodeError(new ImageSetDecoder(200), plain, turned));
        assertEquals(0, progressCalls.get());
    }

    @Test
    public void videoToGifReportsTheDecoderErrorAndKeepsNoGif() throws Exception {
        File video = folder.newFile("clip.mp4");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

        // No decoder in the codec list: start returns and the error is reported.
        final AtomicReference<String> error = new AtomicReference<>();
        VideoToImageDecoder decoder = new VideoToImageDecoder();
        decoder.setDataSource(video.getPath());
        decoder.setFrameRate(10);
        decoder.setSizeProvider(new Size(64, 48));
        decoder.setErrorListener(new VideoToImageDecoder.DecodeErrorListener() {
            @Override
            public void onDecoderError(String message) {
                error.set(message);
            }
        });
        decoder.start();
        assertEquals("decoder_error", error.get());

        // The dialog that converts a video to a GIF passes it on and deletes its half-made GIF.
        File gifDir = new File(com.duapps.gifmaker.util.FileUtil.getPermanentDir());
        int gifsBefore = countGifs(gifDir);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] succeeded = {false};
        GifTransformDialog dialog = new GifTransformDialog(activity);
        dialog.setSource(Collections.singletonList(video.getPath()), 5);
        dialog.setListener(new GifTransformDialog.TransformListener() {
            @Override
            public void onSuccess(File file) {
                succeeded[0] = true;
                done.countDown();
            }

            @Override
            public void onCancelled() {
                done.countDown();
            }

            @Override
            public void onError() {
                done.countDown();
            }
        });
        dialog.show();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertFalse(succeeded[0]);
        // The worker closes and deletes the file after the listener returns.
        for (int i = 0; i < 50 && countGifs(gifDir) != gifsBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(gifsBefore, countGifs(gifDir));
    }

    @Test
    public void unreadableVideoReportsAnErrorAndTheDialogCloses() throws Exception {
        File video = folder.newFile("broken.mp4");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.getPath()), new IllegalArgumentException());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] failed = {false};
        GifTransformDialog dialog = new GifTransformDialog(activity);
        dialog.setSource(Collections.singletonList(video.getPath()), 5);
        dialog.setListener(new GifTransformDialog.TransformListener() {
            @Override
            public void onSuccess(File file) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        });
        dialog.show();
        assertTrue(failed[0]);
        // The share screen dismisses the dialog on error; no transform was started to cancel.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    private String decodeError(ImageDecoder decoder, File... inputs) {
        String[] paths = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            paths[i] = inputs[i].getPath();
        }
        try {
            decoder.decode(paths, progress);
        } catch (IllegalArgumentException expected) {
            return expected.getMessage();
        }
        fail("decode ran without a codec");
        return null;
    }

    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = new File(folder.getRoot(), name);
        Bitmap bitmap = TestGifs.halves(width, height, 0xFFE02020, 0xFF2040E0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static int countGifs(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".gif")) {
                    count++;
                }
            }
        }
        return count;
    }
}
