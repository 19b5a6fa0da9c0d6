package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.briromex.base.AppSettings;
import com.briromex.base.thread.BackgroundExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File internal;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
        waitForStartJobs();
        internal = folder.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
    }

    /**
     * GIFMakerApp.onCreate starts background jobs that make the app's folders on external storage:
     * they finish before the storage is moved to the test's folder, so they don't write into it.
     */
    private static void waitForStartJobs() throws Exception {
        Field field = BackgroundExecutor.class.getDeclaredField("pool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        long deadline = System.currentTimeMillis() + 10_000;
        while (pool != null && pool.getCompletedTaskCount() < pool.getTaskCount()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void appPathsAreBuiltOnInternalStorageAndAnUnusableChoiceFallsBack() throws Exception {
        AppSettings.setArl(0);
        assertEquals(internal.getAbsolutePath() + "/GIFMaker/cache", StorageUtils.buildFilePath(context, "GIFMaker/cache"));

        // A chosen SD card that is not there resets the choice and falls back to internal storage.
        AppSettings.setArl(1);
        assertEquals(internal.getAbsolutePath() + "/a.gif", StorageUtils.buildFilePath(context, "a.gif"));
        assertEquals(0, AppSettings.getArl());
    }

    @Test
    public void missingInternalStorageIsAStorageException() {
        AppSettings.setArl(0);
        assertTrue(internal.delete());
        try {
            StorageUtils.buildFilePath(context, "a.gif");
            fail("expected StorageException");
        } catch (StorageUtils.StorageException expected) {
            assertEquals("internal storage error", expected.getMessage());
        }
    }
}
