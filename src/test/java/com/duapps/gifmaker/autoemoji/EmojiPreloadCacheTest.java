package com.duapps.gifmaker.autoemoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.autoemoji.cache.DiskCache;
import com.duapps.gifmaker.autoemoji.cache.MemoryCache;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.duapps.gifmaker.encoder.TestGifs;
import com.duapps.gifmaker.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.emojiserver.EmojiServer;

/**
 * The GIF keyboard's preload (tags and first sets, at most once an hour) and its disk cache upkeep.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiPreloadCacheTest {

    private EmojiServer server;

    /** Fresh provider and caches: their singletons and cache folders outlive a test. */
    static void resetEmojiSingletons() throws Exception {
        setStatic(NetworkEmojiProvider.class, "instance", null);
        setStatic(MemoryCache.class, "instance", null);
        setStatic(MemoryCache.class, "cacheVersion", -1);
        setStatic(MemoryCache.class, "cacheDirPath", null);
        setStatic(DiskCache.class, "instance", null);
        setStatic(DiskCache.class, "cachedVersion", -1);
        setStatic(DiskCache.class, "cacheDir", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static File sampleGif(File dir, String name, int colour) throws Exception {
        return TestGifs.writeGif(new File(dir, name), 24, 16, new int[]{colour}, new int[]{Color.WHITE},
                new long[]{100});
    }

    @Before
    public void setUp() throws Exception {
        resetEmojiSingletons();
        DiskCache.getInstance().clear(null);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void preloadFetchesTagsAndFirstSetsOncePerHour() throws Exception {
        File dir = Files.createTempDirectory("emoji-gifs").toFile();
        List<File> gifs = Arrays.asList(sampleGif(dir, "red.gif", Color.RED), sampleGif(dir, "blue.gif", Color.BLUE));
        server = new EmojiServer(RuntimeEnvironment.getApplication().getString(R.string.durec_current_language),
                Collections.singletonMap("happy", gifs));
        server.start();
        NetworkEmojiProvider.setServerUrl(server.getBaseUrl());
        final NetworkEmojiProvider provider = NetworkEmojiProvider.getInstance();

        provider.preload();
        // The tag's sets were listed and their GIFs (ids 101, 102 on the stand-in) downloaded.
        waitFor(() -> provider.isFileCached(server.getBaseUrl() + "files/101.gif")
                && provider.isFileCached(server.getBaseUrl() + "files/102.gif"));
        int[] last = {-1};
        waitFor(() -> {
            int now = server.getRequestCount();
            boolean settled = now == last[0];
            last[0] = now;
            sleepQuietly(300);
            return settled;
        });
        int requests = server.getRequestCount();
        assertTrue("tag list, sets and files: " + requests, requests >= 4);

        provider.preload();
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void trimRemovesLargestFilesDownToLimitAndClearEmpties() throws Exception {
        DiskCache cache = DiskCache.getInstance();
        File dir = Files.createTempDirectory("disk-cache").toFile();
        String[] keys = {"k300", "k200", "k120", "k50"};
        int[] kilobytes = {300, 200, 120, 50};
        for (int i = 0; i < keys.length; i++) {
            File file = new File(dir, keys[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[kilobytes[i] * 1024]);
            }
            cache.put(file, keys[i]);
        }

        // 670 KB held over a 500 KB limit: the largest goes, which brings it under the limit.
        cache.trimCache(500 * 1024);
        assertNull(cache.getFile("k300"));
        assertTrue(cache.getFile("k200").exists());
        assertTrue(cache.getFile("k120").exists());
        assertTrue(cache.getFile("k50").exists());

        cache.clear(null);
        for (String key : keys) {
            assertNull(cache.getFile(key));
        }
        String[] left = new File(FileUtil.getCacheDir()).list();
        assertTrue(left == null || left.length == 0);
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
