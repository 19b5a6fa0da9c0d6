package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaPickerActivity;
import com.duapps.gifmaker.ui.activity.CaptureActivity;
import com.duapps.gifmaker.ui.activity.MainActivity;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The make-GIF menu opens the camera, and a picked video reaches the editor. */
@RunWith(RobolectricTestRunner.class)
public class MakeGifMenuTest {

    @Test
    public void cameraEntryAndPickedVideoOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.gif_camera).performClick();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.video2gif).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(0, picker.getIntExtra("DATA_TYPE", -1));

        File video = new File(app.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        out.close();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(video.getPath());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_MEDIAS", picked));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("video2gif", editor.getStringExtra("extra_type"));
    }
}
