package com.duapps.screen.recorder.main.share;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * For tests that share a file through the app's FileProvider. FileProvider keeps the roots it
 * read for an authority in a static cache, and all tests run in one process, each with its own
 * files dir: without this, a later test's files would be checked against an earlier test's roots.
 */
public final class FileProviderTestSupport {

    private FileProviderTestSupport() {
    }

    /** Drops the cached roots, so the next share reads them for this test's app. */
    public static void forgetCachedRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        Map<?, ?> roots = (Map<?, ?>) cache.get(null);
        synchronized (roots) {
            roots.clear();
        }
    }
}
