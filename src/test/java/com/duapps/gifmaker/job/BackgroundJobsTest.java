package com.duapps.gifmaker.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.briromex.base.AppSettings;
import com.daldato.dxservice.core.StatsService;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.DaemonService;
import com.duapps.gifmaker.NotificationService;
import com.duapps.gifmaker.receiver.AlarmReceiver;
import com.duapps.gifmaker.util.PastaReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The periodic reports, the keep-alive service and the recorder notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final String ALARM = "com.duapps.gif.emoji.gifmaker.action.TWELVE_HOURS_ALARM";

    /** Counts the stats-service events of one type whose action is the given one. */
    private static int countEvents(Application app, String type, String action) {
        int count = 0;
        for (StatsService.Event event : new ArrayList<>(StatsService.getInstance(app).getEvents())) {
            JSONObject data = event.data;
            if (type.equals(event.type) && data != null && action.equals(data.optString("action"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void alarmRunsDailyReportAtMostOncePerTwelveHours() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmReceiver receiver = new AlarmReceiver();
        receiver.onReceive(app, new Intent("some.other.ACTION"));
        assertEquals(0, AppSettings.getLastReportTime());

        // The stats service is one instance for the whole run, so counts are taken relative.
        int before = countEvents(app, "base", "daily_status");
        receiver.onReceive(app, new Intent(ALARM));
        long first = AppSettings.getLastReportTime();
        assertTrue(System.currentTimeMillis() - first < 60000);
        assertEquals(before + 1, countEvents(app, "base", "daily_status"));

        // A second alarm within 12 hours sends nothing.
        receiver.onReceive(app, new Intent(ALARM));
        assertEquals(first, AppSettings.getLastReportTime());
        assertEquals(before + 1, countEvents(app, "base", "daily_status"));

        // Thirteen hours later it runs again.
        AppSettings.setLastReportTime(first - 13 * 60 * 60 * 1000L);
        receiver.onReceive(app, new Intent(ALARM));
        assertEquals(before + 2, countEvents(app, "base", "daily_status"));
    }

    @Test
    public void jobServicesReportAndFinish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatsService stats = StatsService.getInstance(app);
        PastaReporter.start();
        assertTrue(stats.isStarted());
        int before = countEvents(app, "base", "daily_status");
        AliveReportJobService alive = Robolectric.setupService(AliveReportJobService.class);
        assertTrue(alive.onStartJob(null));
        DailyReportJobService daily = Robolectric.setupService(DailyReportJobService.class);
        assertTrue(daily.onStartJob(null));
        long deadline = System.currentTimeMillis() + 5000;
        while ((!shadowOf(alive).getIsJobFinished() || !shadowOf(daily).getIsJobFinished())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(alive).getIsJobFinished());
        assertTrue(shadowOf(daily).getIsJobFinished());
        // The alive report stops the stats service's session; the daily report ran once.
        assertFalse(stats.isStarted());
        assertEquals(before + 1, countEvents(app, "base", "daily_status"));
    }

    @Test
    public void daemonServiceStartsAndStopsInForeground() {
        Intent start = new Intent("start_foreground");
        ServiceController<DaemonService> controller = Robolectric.buildService(DaemonService.class, start);
        DaemonService service = controller.create().startCommand(0, 1).get();
        assertEquals(3000, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        controller.withIntent(new Intent("stop_foreground")).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notificationButtonBroadcastsStartClick() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationService service = Robolectric.buildService(NotificationService.class,
                new Intent("start_foreground")).create().startCommand(0, 1).get();
        assertEquals(2000, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View view = notification.contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.root).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("record_start_click", sent.get(sent.size() - 1).getAction());
    }
}
