package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaPreviewActivity;
import com.duapps.gifmaker.ui.activity.ConvertVideoWrapperActivity;
import com.duapps.gifmaker.ui.activity.EditWrapperActivity;
import com.duapps.gifmaker.ui.activity.PreviewWrapperActivity;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Files opened from other apps go to the editor or the preview; bad files are reported. */
@RunWith(RobolectricTestRunner.class)
public class FileImportTest {

    /** A one-frame, 1x1 GIF. */
    private static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, 0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44,
            1, 0, 0x3B};

    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    private static Intent next(Class<? extends Activity> wrapper, Intent intent) {
        Activity activity = Robolectric.buildActivity(wrapper, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gifAndVideoOpenTheEditorWithTheirType() throws Exception {
        File gif = write("in.gif", GIF);
        Intent edit = next(EditWrapperActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gif)));
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("gifeditor", edit.getStringExtra("extra_type"));
        assertArrayEquals(new String[]{gif.getPath()}, edit.getStringArrayExtra("extra_path"));

        File video = write("in.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        Intent convert = next(ConvertVideoWrapperActivity.class, send);
        assertEquals(VideoEditActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals("video2gif", convert.getStringExtra("extra_type"));

        Intent preview = next(PreviewWrapperActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gif)));
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void mp4WithoutAVideoTrackIsNotConverted() throws Exception {
        File audio = write("audio.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        assertNull(next(ConvertVideoWrapperActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(audio))));
    }

    @Test
    public void invalidGifIsReportedAndNothingOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File text = write("not.gif", "hello".getBytes("UTF-8"));
        assertNull(next(EditWrapperActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.dugif_fail_open_gif), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());
    }
}
