package com.duapps.gifmaker.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview opened through MediaPreviewLauncher shows the chosen file, swipes, deletes,
 * and in select mode hands back the chosen paths.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewJobTest {

    private final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview");
        dir.mkdirs();
        for (String name : new String[]{"one", "two", "three"}) {
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            paths.add(file.getAbsolutePath());
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the preview with the Intent the builder sends, and waits until the chosen page shows. */
    private Activity open(MediaPreviewLauncher.PreviewBuilder builder, String expectedTitle) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        builder.start(host, 927);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity preview = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        waitFor(() -> expectedTitle.equals(title(preview)));
        return preview;
    }

    private static String title(Activity preview) {
        TextView title = preview.findViewById(R.id.__picker_title);
        return title == null ? null : title.getText().toString();
    }

    private static void delete(Activity preview) throws InterruptedException {
        preview.findViewById(R.id.durec_picture_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.pos_btn).performClick();
    }

    @Test
    public void showsTheChosenFileSwipesAndDeletesUntilTheLastEndsWithResult3423() throws Exception {
        Activity preview = open(MediaPreviewLauncher.newBuilder().setMediaItems(new ArrayList<>(paths))
                .setCurrentItem(1).setFrom("mygifs"), "two");

        ViewPager pager = preview.findViewById(R.id.picker_preview_pager);
        pager.setCurrentItem(2);
        waitFor(() -> "three".equals(title(preview)));

        delete(preview);
        waitFor(() -> !new File(paths.get(2)).exists() && "two".equals(title(preview)));
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(preview.isFinishing());

        delete(preview);
        waitFor(() -> !new File(paths.get(1)).exists() && "one".equals(title(preview)));
        delete(preview);
        waitFor(preview::isFinishing);
        assertFalse(new File(paths.get(0)).exists());
        assertEquals(3423, shadowOf(preview).getResultCode());
    }

    @Test
    public void selectModeReturnsTheChosenPathsInOrder() throws Exception {
        Activity preview = open(MediaPreviewLauncher.newBuilder().setMediaItems(new ArrayList<>(paths))
                .setCurrentItem(2).setMode(1).setPaths(new ArrayList<>(Arrays.asList(paths.get(0))))
                .setMaxCount(3), "three");

        TextView badge = preview.findViewById(R.id.__picker_selected);
        assertFalse(badge.isSelected());
        badge.performClick();
        assertEquals("2", badge.getText().toString());

        preview.findViewById(R.id.__picker_back).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(Arrays.asList(paths.get(0), paths.get(2)),
                shadowOf(preview).getResultIntent().getStringArrayListExtra("pathList"));
    }
}
