package com.duapps.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.entity.AdListResponse;
import com.duapps.ad.error.NoNetwork;
import com.duapps.ad.error.RequestFailed;
import com.duapps.ad.error.UrlError;
import com.duapps.ad.server.LocalAdServer;
import com.duapps.ad.stats.DuAdCacheProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolboxCacheManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalAdServer server;

    /** Keeps the first error of one load. */
    static class Result implements AdLoadListener<AdListResponse> {
        final CountDownLatch done = new CountDownLatch(1);
        int errorCode;
        String message;

        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded(int status, AdListResponse result) {
            done.countDown();
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            message = msg;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSingletons();
        server = new LocalAdServer(0);
        ToolboxCacheManager.setServerUrl(server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void offerwallAndNativeLoadsSendTheirParametersAndReportNoAds() throws Exception {
        ToolboxCacheManager manager = ToolboxCacheManager.getInstance(app);
        Result offerwall = new Result();
        manager.loadOfferwall(5, 2, offerwall, 9);
        assertEquals(2001, offerwall.await().errorCode);
        assertEquals(RequestFailed.message(), offerwall.message);
        Result nativeAds = new Result();
        manager.loadNativeAdsBySize(6, 1, nativeAds, "com.example.game");
        assertEquals(2001, nativeAds.await().errorCode);

        String first = server.getRequests().get(0);
        assertTrue(first, first.startsWith("/wall?id=") && first.contains("&pkg=" + app.getPackageName()));
        assertTrue(first, first.contains("&play=0&res=1080") && first.endsWith("&ps=9&pn=2&sid=5&sType=offerwall&dllv=normal"));
        String second = server.getRequests().get(1);
        assertTrue(second, second.endsWith("&ps=9&pn=1&sid=6&sType=native&dllv=normal&adPkg=com.example.game"));
    }

    @Test
    public void brokenUrlAndMissingNetworkGiveTheirErrors() throws Exception {
        ToolboxCacheManager.setServerUrl("nohttp://127.0.0.1");
        Result broken = new Result();
        ToolboxCacheManager.getInstance(app).loadOfferwall(5, 1, broken, 20);
        assertEquals(3001, broken.await().errorCode);
        assertEquals(UrlError.message(), broken.message);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Result offline = new Result();
        ToolboxCacheManager.getInstance(app).loadNativeAds(5, 1, offline);
        assertEquals(1000, offline.await().errorCode);
        assertEquals(NoNetwork.message(), offline.message);
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void startPurgesCachedRepliesOlderThanTwoHours() throws Exception {
        Robolectric.setupContentProvider(DuAdCacheProvider.class, app.getPackageName() + ".DuAdCacheProvider");
        AdCacheDb cache = AdCacheDb.getInstance(app);
        AdCacheDb.CacheEntry old = cache.getEntry("old");
        old.data = "{}";
        old.time = System.currentTimeMillis() - 3 * 3600000L;
        cache.saveEntry(old);
        AdCacheDb.CacheEntry recent = cache.getEntry("recent");
        recent.data = "{}";
        recent.time = System.currentTimeMillis() - 3600000L;
        cache.saveEntry(recent);

        ToolboxCacheManager.getInstance(app);

        assertNull(cache.getEntry("old").data);
        assertEquals("{}", cache.getEntry("recent").data);
    }
}
