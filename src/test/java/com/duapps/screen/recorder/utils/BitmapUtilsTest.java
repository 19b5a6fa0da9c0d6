package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aJpegTurnedByExifDecodesToTheRotatedSizeAndIsSampledToTheBudget() throws Exception {
        File jpeg = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap whole = BitmapUtils.decodeBitmap(jpeg.getPath(), 100, 100);
        assertEquals(20, whole.getWidth());
        assertEquals(40, whole.getHeight());

        // 800 pixels into a budget of 100 gives a ratio of 3, rounded up to a sample size of 4.
        Bitmap sampled = BitmapUtils.decodeBitmap(jpeg.getPath(), 10, 10);
        assertEquals(5, sampled.getWidth());
        assertEquals(10, sampled.getHeight());
    }
}
