package com.duapps.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.job.AliveReportJobService;
import com.duapps.gifmaker.job.DailyReportJobService;
import com.duapps.gifmaker.ui.activity.MainActivity;
import com.duapps.gifmaker.ui.activity.SplashActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The app starts, schedules its jobs, and the splash leads to the two-tab home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appCreateSchedulesDailyAndAliveJobs() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GIFMakerApp);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo daily = scheduler.getPendingJob(1);
        JobInfo alive = scheduler.getPendingJob(2);
        assertEquals(DailyReportJobService.class.getName(), daily.getService().getClassName());
        assertEquals(12 * 60 * 60 * 1000L, daily.getIntervalMillis());
        assertEquals(AliveReportJobService.class.getName(), alive.getService().getClassName());
        assertEquals(4 * 60 * 60 * 1000L, alive.getIntervalMillis());
    }

    @Test
    public void splashOpensHomeWithTwoTabsAndAsksForStorage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.dugif_make_gif), pager.getAdapter().getPageTitle(0).toString());
        assertEquals(main.getString(R.string.dugif_my_gif), pager.getAdapter().getPageTitle(1).toString());

        // Without the storage permission the home asks for it (request code 101).
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
