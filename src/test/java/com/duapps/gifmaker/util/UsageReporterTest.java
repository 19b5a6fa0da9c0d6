package com.duapps.gifmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.mobula.reportsdk.StatReporter;
import com.daldato.dxservice.core.StatsService;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One usage event fans out to analytics, the stats service and the install reporter. */
@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {

    private static Tracker tracker() throws Exception {
        Field field = AnalyticsTracker.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return (Tracker) field.get(null);
    }

    private static boolean hasHit(Tracker tracker, String category, String action) {
        for (Map<String, String> hit : tracker.getHits()) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasStatsEvent(Application app, String type, String action) {
        for (StatsService.Event event : StatsService.getInstance(app).getEvents()) {
            if (type.equals(event.type) && event.data != null && action.equals(event.data.optString("action"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventReachesAnalyticsStatsAndIpl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsageReporter.reportMyGifsClick();
        assertTrue(hasStatsEvent(app, "homepage", "my_gifs"));
        long deadline = System.currentTimeMillis() + 5000;
        while (!hasHit(tracker(), "homepage", "my_gifs") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(hasHit(tracker(), "homepage", "my_gifs"));

        // Within the first hour after install, IPL events go to the install reporter as "ipl_ua".
        StatReporter reporter = StatReporter.getInstance(app);
        int before = reporter.getReports().size();
        UsageReporter.reportIplEvent("open_time", "1");
        deadline = System.currentTimeMillis() + 5000;
        while (reporter.getReports().size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(reporter.getReports().size() > before);
        assertEquals("ipl_ua", reporter.getReports().get(reporter.getReports().size() - 1).type);
    }
}
