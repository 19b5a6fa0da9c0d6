package com.duapps.gifmaker.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.ui.PhotoPickerFragment;
import com.duapps.gifmaker.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The home screen's My-GIFs page lists the MediaStore GIFs and the WhatsApp folder's files
 * newest first, and a tap reaches the home screen's listener, which opens the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGifsPageJobTest {

    @Before
    public void setUp() {
        MediaPickerJobTest.ROWS.clear();
        Robolectric.buildContentProvider(MediaPickerJobTest.FakeMediaStore.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String file(File dir, String name, String mime, int age) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'G', 'I', 'F'});
        }
        file.setLastModified(1_600_000_000_000L - age * 60_000L);
        if (mime != null) {
            MediaPickerJobTest.ROWS.add(new Object[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaPickerJobTest.ROWS.size() + 1, file.getAbsolutePath(), dir.getName(), mime,
                    1_600_000_000L - age * 60L});
        }
        return file.getAbsolutePath();
    }

    @Test
    public void listsGifsAndWhatsAppFilesNewestFirstAndATapOpensThePreview() throws Exception {
        File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mygifs");
        file(new File(media, "Camera"), "photo.jpg", "image/jpeg", 0);
        String oldGif = file(new File(media, "Camera"), "old.gif", "image/gif", 3);
        String newGif = file(new File(media, "Download"), "new.gif", "image/gif", 1);
        String whatsApp = file(new File(Environment.getExternalStorageDirectory(),
                "WhatsApp/Media/WhatsApp Animated Gifs"), "w.mp4", null, 2);
        ShadowMediaMetadataRetriever.addMetadata(whatsApp, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(whatsApp, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = null;
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PhotoPickerFragment && fragment.getView() != null) {
                    grid = fragment.getView().findViewById(R.id.rv_photos);
                }
            }
            if (grid != null && grid.getAdapter().getItemCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        MediaGridAdapter adapter = (MediaGridAdapter) grid.getAdapter();
        assertEquals(Arrays.asList(newGif, whatsApp, oldGif), adapter.getCurrentPaths());

        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("current_item", -1));
        assertEquals(Arrays.asList(newGif, whatsApp, oldGif),
                MediaPreviewLauncher.getCachedPaths(preview.getStringExtra("mediaItems")));
        assertTrue((preview.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
