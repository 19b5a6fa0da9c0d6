package com.duapps.giffeed;

import static com.duapps.giffeed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.duapps.giffeed.log.GifImageLoader;
import com.duapps.giffeed.log.RequestManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GIF byte loader the feed's views share: one download per URL, then answers from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class GifImageLoaderTest {

    @Rule
    public final FeedTestSupport feed = new FeedTestSupport();

    /** Collects what one listener is given. */
    private static class Result implements GifImageLoader.GifListener {
        byte[] bytes;
        boolean immediate;
        VolleyError error;

        @Override
        public void onResponse(byte[] bytes, boolean isImmediate) {
            this.bytes = bytes;
            this.immediate = isImmediate;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }
    }

    private long downloads(String path) {
        return feed.server.getRequests().stream().filter(path::equals).count();
    }

    @Test
    public void loadsEachUrlOnceThenAnswersFromCache() throws Exception {
        GifImageLoader loader = RequestManager.getCachedImageLoader(RuntimeEnvironment.getApplication());
        String url = "http://127.0.0.1:" + feed.server.getPort() + "/gif/3.gif";
        Result first = new Result();
        Result second = new Result();
        loader.get(url, first);
        loader.get(url, second);
        waitFor("both listeners", () -> first.bytes != null && second.bytes != null);
        byte[] expected = Files.readAllBytes(feed.gifFile.toPath());
        assertArrayEquals(expected, first.bytes);
        assertFalse(first.immediate);
        assertEquals(1, downloads("/gif/3.gif"));

        Result cached = new Result();
        loader.get(url, cached);
        assertTrue(cached.immediate);
        assertArrayEquals(expected, cached.bytes);
        assertEquals(1, downloads("/gif/3.gif"));
    }

    @Test
    public void cancelledListenerGetsNothingAndMissingGifGivesError() {
        GifImageLoader loader = RequestManager.getCachedImageLoader(RuntimeEnvironment.getApplication());
        String url = "http://127.0.0.1:" + feed.server.getPort() + "/gif/4.gif";
        Result cancelled = new Result();
        Result kept = new Result();
        loader.get(url, cancelled).cancelRequest();
        loader.get(url, kept);
        Result missing = new Result();
        loader.get("http://127.0.0.1:" + feed.server.getPort() + "/gif/99.gif", missing);
        waitFor("answers", () -> kept.bytes != null && missing.error != null);
        assertEquals(null, cancelled.bytes);
        assertNotNull(missing.error);
    }
}
