package com.duapps.ad.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.AdTestSupport;
import com.duapps.ad.base.PackageInstallHandler;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.stats.ClickEvent;
import com.duapps.ad.stats.ClickTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
    private static final String PKG = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSingletons();
        PackageInstallHandler.init(app);
        AdDisplay.setEnabled(true);
        AdDisplay.setPointsMultiplier(100);
    }

    @After
    public void tearDown() {
        AdDisplay.setEnabled(false);
        AdDisplay.setPointsMultiplier(0);
    }

    private AppOffer clickOffer() throws Exception {
        AppOffer offer = new AppOffer(new AdData(new JSONObject()
                .put("pkg", PKG).put("shortDesc", "A puzzle game").put("rating", 4.5)));
        AdDisplay.bindAd(new TextView(app), new ImageView(app), offer);
        new ClickTracker(app).report(new ClickEvent(offer.getAdData(), "offerwall"));
        return offer;
    }

    private List<Intent> installAndCollectRewards() {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.duapps.ad.ad_installed".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void installAfterClickIsRewardedOnce() throws Exception {
        AppOffer offer = clickOffer();
        List<Intent> rewards = installAndCollectRewards();
        assertEquals(1, rewards.size());
        assertEquals(200, rewards.get(0).getIntExtra("result_code", 0));
        assertEquals(AdTracker.calculatePoints(offer, 100), rewards.get(0).getIntExtra("point", 0));
        assertEquals("offerwall", rewards.get(0).getStringExtra("type"));

        rewards = installAndCollectRewards();
        assertEquals(2, rewards.size());
        assertEquals(201, rewards.get(1).getIntExtra("result_code", 0));
        assertEquals(0, rewards.get(1).getIntExtra("point", -1));
    }

    @Test
    public void installMoreThanAnHourAfterClickGivesNothingAndBrokenStoreStartsOver() throws Exception {
        app.getSharedPreferences("ad_tracker_db", Context.MODE_PRIVATE).edit()
                .putString("key_ad_tracker", "not json").commit();
        clickOffer();
        JSONObject stored = new JSONObject(app.getSharedPreferences("ad_tracker_db", Context.MODE_PRIVATE)
                .getString("key_ad_tracker", "{}"));
        stored.getJSONObject(PKG).put("startTime", System.currentTimeMillis() - 2 * 3600000L);
        app.getSharedPreferences("ad_tracker_db", Context.MODE_PRIVATE).edit()
                .putString("key_ad_tracker", stored.toString()).commit();

        assertTrue(installAndCollectRewards().isEmpty());
    }
}
