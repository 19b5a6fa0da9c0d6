package com.duapps.screen.recorder.main.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.briromex.base.AppSettings;
import com.duapps.gifmaker.ui.activity.GIFFloatWindowGuidance;
import com.duapps.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.duapps.screen.recorder.main.recorder.permission.RecordPermissionManager;
import com.duapps.screen.recorder.main.recorder.shake.ShakeDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
    }

    @Test
    public void withoutOverlayPermissionTheFloatAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        GifFloatManager.enableGifFloat(app);

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestDrawOverlayPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertFalse(GifFloatManager.isEnabled());
    }

    @Test
    public void captureRequestGoesThroughThePromptActivityAndARefusalComesBack() {
        final RecordPermissionManager.ProjectionHolder[] answer = new RecordPermissionManager.ProjectionHolder[1];
        RecordPermissionManager.requestProjection(app, new RecordPermissionManager.PermissionCallback() {
            @Override
            public void onResult(RecordPermissionManager.ProjectionHolder holder) {
                answer[0] = holder;
            }
        });
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());

        DuRecordPermissionPromptActivity activity =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity.IntentForResult systemScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, systemScreen.requestCode);
        assertNull(answer[0]);

        shadowOf(activity).receiveResult(systemScreen.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(answer[0]);
        assertNull(answer[0].projection);
        assertFalse(RecordPermissionManager.hasProjection());
    }

    @Test
    public void aStillPhoneLyingFaceDownDoesNotStopTheRecordingByShake() {
        AppSettings.setShakeToStopSensitivity(1f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final int[] shakes = new int[1];
        ShakeDetector.addListener(new ShakeDetector.ShakeCallback() {
            public void onShake() { shakes[0]++; }
            public String getTag() { return "test"; }
            public boolean isActive() { return true; }
        });
        // Flat, screen down: gravity reads about -9.8 on z, and nothing moves.
        SensorEvent still = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build();
        for (int i = 0; i < 5; i++) {
            shadowOf(sensors).sendSensorEventToListeners(still);
        }
        ShakeDetector.removeListener("test");
        assertEquals(0, shakes[0]);
    }

    @Test
    public void aClosedGuideNoLongerAnswersTheStartClick() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<GIFFloatWindowGuidance> guide = Robolectric.buildActivity(GIFFloatWindowGuidance.class).setup();
        guide.get().onClickGotIt(null);
        guide.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Drops the permission requests the close itself made.
        }

        // A later recording start sends the broadcast the guide listened for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("start_click"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
