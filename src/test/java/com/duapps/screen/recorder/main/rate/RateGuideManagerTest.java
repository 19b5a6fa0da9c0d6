package com.duapps.screen.recorder.main.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateGuideManagerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance().setConfig(2, null);
    }

    private Intent tryShow() {
        RateGuideManager.tryShowRateGuide(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void guideShowsOncePerDayAndAtMostThreeTimes() {
        Intent first = tryShow();
        assertNotNull(first);
        assertEquals(DuRateActivity.class.getName(), first.getComponent().getClassName());
        assertNull("a second time the same day", tryShow());

        AppSettings.setLastRgdt(System.currentTimeMillis() - 2 * DAY);
        assertNotNull(tryShow());
        AppSettings.setLastRgdt(System.currentTimeMillis() - 2 * DAY);
        assertNotNull(tryShow());
        assertEquals(3, AppSettings.getRgdt());

        AppSettings.setLastRgdt(System.currentTimeMillis() - 2 * DAY);
        assertNull("no more than three times", tryShow());
    }

    @Test
    public void configOrMissingStoreTurnsTheGuideOff() {
        ConfigManager.getInstance().setConfig(2, "{\"enable\":false}");
        assertNull(tryShow());

        ConfigManager.getInstance().setConfig(2, "{\"enable\":true}");
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        assertNull(tryShow());
    }

    @Test
    public void rateButtonOpensTheStorePageAndEndsTheGuide() {
        Robolectric.buildActivity(DuRateActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.durec_rate_btn).performClick();

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals(3, AppSettings.getRgdt());
    }
}
