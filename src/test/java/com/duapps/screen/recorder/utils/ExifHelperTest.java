package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class ExifHelperTest {
    /** A 1x1 GIF89a of two frames with delays of 10 and 20 hundredths of a second. */
    static final String TWO_FRAME_GIF = "474946383961" + "01000100800000" + "000000ffffff"
            + "21f90400" + "0a000000" + "2c00000000010001000002024401" + "00"
            + "21f90400" + "14000000" + "2c00000000010001000002024401" + "00" + "3b";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void moveFileCreatesTheTargetDirectoryAndCopyRefusesMissingOrEmptySources() throws Exception {
        File src = folder.newFile("a.rec");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        String dst = new File(folder.getRoot(), "out/dir/a.mp4").getPath();

        assertTrue(ExifHelper.moveFile(src.getPath(), dst));
        assertFalse(src.exists());
        assertTrue(ExifHelper.isValidFile(dst));

        File empty = folder.newFile("empty");
        assertFalse(ExifHelper.isValidFile(empty.getPath()));
        assertFalse(ExifHelper.copyFile(empty.getPath(), dst + ".copy"));
        assertFalse(ExifHelper.copyFile(new File(folder.getRoot(), "missing").getPath(), dst + ".copy"));
        assertFalse(new File(dst + ".copy").exists());
    }

    @Test
    public void gifChecksAndDurationReadTheFrameTable() throws Exception {
        File gif = folder.newFile("two.gif");
        Files.write(gif.toPath(), HexFormat.of().parseHex(TWO_FRAME_GIF));
        File notGif = folder.newFile("text.gif");
        Files.write(notGif.toPath(), "hello world".getBytes());

        assertTrue(ExifHelper.isValidGif(gif.getPath()));
        assertEquals(300, ExifHelper.getDuration(gif.getPath()));
        assertFalse(ExifHelper.isValidGif(notGif.getPath()));
        assertEquals(0, ExifHelper.getDuration(notGif.getPath()));
    }

    @Test
    public void orientationComesFromTheJpegExifTag() throws Exception {
        File jpeg = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, ExifHelper.getOrientation(jpeg.getPath()));

        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, ExifHelper.getOrientation(jpeg.getPath()));
    }

    @Test
    public void deleteDirRemovesNestedFilesAndDirSizeCountsThem() throws Exception {
        File dir = folder.newFolder("cache");
        File nested = new File(dir, "a/b");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "x").toPath(), new byte[10]);
        Files.write(new File(dir, "y").toPath(), new byte[5]);

        assertEquals(15, ExifHelper.getDirSize(dir));
        assertTrue(ExifHelper.deleteDir(dir));
        assertFalse(dir.exists());
    }
}
