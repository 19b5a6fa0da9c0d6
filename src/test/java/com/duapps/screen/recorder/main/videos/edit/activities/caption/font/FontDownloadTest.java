package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.main.config.ConfigManager;
import com.duapps.screen.recorder.main.fontserver.LocalFontServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {

    @After
    public void tearDown() {
        ConfigManager.getInstance().setConfig(1, null);
    }

    @Test
    public void listedFontsAreDownloadedAndOfferedAndAFailedOneIsLeftOut() throws Exception {
        // A small real font from the graphics runtime on the test class path.
        File font = File.createTempFile("clock", ".ttf");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        LocalFontServer server = new LocalFontServer(0);
        try {
            String served = server.addFont("AndroidClock.ttf", font);
            String missing = server.getUrl() + "/fonts/Missing.ttf";
            ConfigManager.getInstance().setConfig(1, "{\"font\":["
                    + "{\"name\":\"Clock\",\"url\":\"" + served + "\",\"textSize\":14},"
                    + "{\"name\":\"Gone\",\"url\":\"" + missing + "\",\"textSize\":12}]}");

            FontDownloadManager manager = FontDownloadManager.getInstance();
            manager.preload();
            long deadline = System.currentTimeMillis() + 20000;
            while (manager.getFonts() == null && System.currentTimeMillis() < deadline) {
                // Volley answers on the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            List<FontDownloadManager.FontData> fonts = manager.getFonts();
            assertNotNull(fonts);
            assertEquals(1, fonts.size());
            assertEquals("Clock", fonts.get(0).name);
            assertNotNull(fonts.get(0).typeface);
            File saved = new File(FileUtil.getFontDir(), "Clock.ttf");
            assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(saved.toPath()));
            assertTrue(!new File(FileUtil.getFontDir(), "Gone.ttf").exists());
            assertNull("not every listed font loaded", manager.getFirstFont());

            FontView view = new FontView(RuntimeEnvironment.getApplication());
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNotNull(view.findViewWithTag("Clock"));
            assertNull(view.findViewWithTag("Gone"));
        } finally {
            server.stop();
            font.delete();
        }
    }
}
