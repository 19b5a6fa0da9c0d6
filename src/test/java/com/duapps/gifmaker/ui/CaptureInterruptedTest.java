package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.CaptureActivity;
import com.duapps.screen.recorder.main.videos.EditResultActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A recording cut off by leaving the camera is offered for saving, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class CaptureInterruptedTest {

    /** Marks a GIF as the interrupted recording and opens the camera screen on it. */
    private static CaptureActivity openWithInterrupted(File gif) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        FileOutputStream out = new FileOutputStream(gif);
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        out.close();
        AppSettings.setSavedCapturedFilePath(gif.getPath());
        AppSettings.setCaptureInterruptedTimeMillis(System.currentTimeMillis());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void interruptedRecordingOffersSaveOrDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File kept = new File(app.getCacheDir(), "kept.gif");
        CaptureActivity activity = openWithInterrupted(kept);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.pos_btn).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(kept.exists());

        File dropped = new File(app.getCacheDir(), "dropped.gif");
        openWithInterrupted(dropped);
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_btn).performClick();
        assertFalse(dropped.exists());
    }
}
