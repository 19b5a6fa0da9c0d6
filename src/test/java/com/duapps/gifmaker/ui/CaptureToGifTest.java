package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.camera.CameraController;
import com.duapps.gifmaker.ui.activity.CaptureActivity;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.main.videos.EditResultActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * The camera screen records until its time limit, BasicEncoder writes the GIF and the
 * result screen opens with it.
 *
 * Frames reach the encoder only through GL: the camera fills a SurfaceTexture, onDrawFrame draws it
 * into a FrameRecorder and reads it back with glReadPixels. Robolectric's camera has no preview
 * callback on this path and its GLES20 calls do nothing, and the GLSurfaceView's thread never gets
 * a surface. So the test plays that thread (onSurfaceCreated, onSurfaceChanged, onDrawFrame). The
 * read-back buffer stays all zero bytes, so every frame is transparent black, which the GIF holds
 * as opaque black.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureToGifTest {

    private static final int FRAMES = 3;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // No interrupted recording, so no save-or-delete dialog.
        AppSettings.setSavedCapturedFilePath(null);
    }

    @Test
    public void recordsUntilTheTimeLimitAndOpensTheGif() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Field cameraField = CaptureActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        CameraController camera = (CameraController) cameraField.get(activity);
        // The camera opens on its own thread, which may wait for a guide hint on the main thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (!camera.isPreviewing() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("camera preview started", camera.isPreviewing());
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 320, 470);

        activity.findViewById(R.id.capture_state_change_btn).performClick();
        assertTrue(activity.findViewById(R.id.capture_state_change_btn).isSelected());
        int width = activity.getOutputSize().getWidth();
        int height = activity.getOutputSize().getHeight();
        for (int i = 0; i < FRAMES; i++) {
            // A frame is taken at most every 200 ms of wall time.
            activity.onDrawFrame(null);
            Thread.sleep(250);
        }
        // The 15 700 ms limit runs out and stops the recording.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);

        Intent result = null;
        deadline = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            result = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("result screen started", result);
        assertEquals(EditResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(4, result.getIntExtra("type", -1));
        assertEquals("shoot", result.getStringExtra("mFrom"));
        File gif = new File(result.getStringExtra("extra_video_path"));
        assertEquals(new File(FileUtil.getCapturedDir()).getCanonicalPath(), gif.getParentFile().getCanonicalPath());

        GifDecoder decoder = new GifDecoder(new InputSource.FileSource(gif.getPath()));
        assertEquals(width, decoder.getWidth());
        assertEquals(height, decoder.getHeight());
        assertEquals(FRAMES, decoder.getNumberOfFrames());
        assertEquals(FRAMES * 200, decoder.getDuration());
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decoder.seekToFrame(FRAMES - 1, frame);
        assertEquals(0xFF000000, frame.getPixel(width / 2, height / 2));
    }

    @Test
    public void closingTheScreenEndsTheCameraThread() throws Exception {
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class).setup();
        Field cameraField = CaptureActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        CameraController camera = (CameraController) cameraField.get(screen.get());
        Field threadField = CameraController.class.getDeclaredField("cameraThread");
        threadField.setAccessible(true);
        HandlerThread thread = (HandlerThread) threadField.get(camera);

        screen.pause().stop().destroy();
        thread.join(5000);

        assertFalse("camera thread still running", thread.isAlive());
    }
}
