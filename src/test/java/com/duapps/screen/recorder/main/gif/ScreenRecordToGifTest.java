package com.duapps.screen.recorder.main.gif;

import static com.duapps.gifmaker.encoder.TestGifs.assertColourNear;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.briromex.base.AppSettings;
import com.duapps.screen.recorder.main.videos.EditResultActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Job 4's capture half: frames a MediaProjection would mirror (a device Robolectric lacks) are
 * handed to GifRecorder2 through ScreenImageReader's frame callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordToGifTest {
    private static final int[] COLOURS = {0xFFE02020, 0xFF20A040, 0xFF2040E0};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        AppSettings.setScreenRecFps(10);
    }

    @Test
    public void capturedFramesBecomeAGifThatOpensOnTheResultScreen() throws Exception {
        File out = new File(folder.getRoot(), "rec.gif");
        final String[] finished = new String[1];
        GifRecorder2 recorder = new GifRecorder2(app);
        recorder.setBottomBarHeight(4);
        recorder.prepare(out.getPath(), 48, 64);
        recorder.setListener(new GifRecorder2.GifRecorderListener() {
            public void onStart() { }
            public void onTick(int level) { }
            public void onStop(int reason) { }
            public void onProgress(int percent) { }
            public void onFinish(String path, Bitmap thumbnail) { finished[0] = path; }
            public void onError(int error) { finished[0] = "error"; }
        });
        recorder.start();

        // Robolectric's ImageReader blocks in acquireLatestImage, so the frames go in through
        // the callback that start hands ScreenImageReader, as captureFrame would deliver them.
        ScreenImageReader.ImageCallback capture = (ScreenImageReader.ImageCallback)
                field(field(field(recorder, "screenRecorder"), "imageReader"), "listener");
        for (int i = 0; i < COLOURS.length; i++) {
            ScreenImageReader.Frame frame = new ScreenImageReader.Frame();
            frame.timestamp = 1000 + i * 200;
            frame.bitmap = Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888);
            frame.bitmap.eraseColor(COLOURS[i]);
            capture.onFrame(frame);
        }

        recorder.stop(GifRecorder2.STOP_REASON_USER_REQ);
        for (int i = 0; i < 250 && finished[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(out.getPath(), finished[0]);

        GifDecoder decoder = new GifDecoder(new InputSource.FileSource(out.getPath()));
        assertEquals(48, decoder.getWidth());
        assertEquals(60, decoder.getHeight());
        assertEquals(COLOURS.length, decoder.getNumberOfFrames());
        Bitmap buffer = Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < COLOURS.length; i++) {
            decoder.seekToFrame(i, buffer);
            assertColourNear(COLOURS[i], buffer.getPixel(24, 0), 8);
            assertColourNear(COLOURS[i], buffer.getPixel(24, 59), 8);
        }

        // onFinish hands the path to the saving strip, whose finished animation opens the result.
        Class<?> windowClass = Class.forName(GifRecorder2.class.getPackage().getName()
                + ".GifFloatManager$GifSavedProgressWindow");
        Constructor<?> constructor = windowClass.getDeclaredConstructor(android.content.Context.class);
        constructor.setAccessible(true);
        Object savedWindow = constructor.newInstance(app);
        java.lang.reflect.Method setSavedPath = windowClass.getDeclaredMethod("setSavedPath", String.class);
        java.lang.reflect.Method updateProgress = windowClass.getDeclaredMethod("updateProgress", int.class, long.class);
        setSavedPath.setAccessible(true);
        updateProgress.setAccessible(true);
        setSavedPath.invoke(savedWindow, finished[0]);
        updateProgress.invoke(savedWindow, 100, 100L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(EditResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(out.getPath(), result.getStringExtra("extra_video_path"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
