package com.duapps.gifmaker;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import com.baidu.crabsdk.CrabSDK;
import com.daldato.common.util.LcHelper;
import com.daldato.core.notify.AppContext;
import com.duapps.ad.base.PackageInstallHandler;
import com.duapps.giffeed.FeedGlobals;
import com.duapps.gifmaker.autoemoji.cache.DiskCache;
import com.duapps.gifmaker.job.AliveReportJobService;
import com.duapps.gifmaker.job.DailyReportJobService;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.IplSender;
import com.duapps.gifmaker.util.SignatureChecker;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.helper.RecorderHelper;
import com.duapps.screen.recorder.main.gif.GifFloatManager;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.briromex.base.AppLanguages;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.daldato.notify.ui.NotifyUi;
import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.utils.Flag;
import com.alvarex.iplclient.utils.PackageUtils;

import java.io.File;
import java.io.FileFilter;

public class GIFMakerApp extends Application {



    private static GIFMakerApp instance;



    /**
     * Null until onCreate has run.
     */
    public static GIFMakerApp getInstance() {
        return instance;
    }


    private static String sdkKey = "YOUR_SDK_KEY";
    private static String crabKey = "YOUR_CRAB_APP_KEY";

    private void initIpl() {
        IPLLib.InitParameter iplInitParam = new IPLLib.InitParameter(this);
        iplInitParam.env = "prod";
        iplInitParam.enableDebugLog = false;
        iplInitParam.enableFacebookSDK = false;
        iplInitParam.signature = SignatureChecker.getSignatureChecksum();
        iplInitParam.lc = LcHelper.getLc(this);
        iplInitParam.firstActiveTime = AppSettings.getFirstInstallTimeMillis();
        iplInitParam.autoContextReport = true;

        Flag.ENV = iplInitParam.env;
        Flag.ENABLE_FACEBOOK = iplInitParam.enableFacebookSDK;

        IPLLib.init(iplInitParam, new IplSender(iplInitParam.context, iplInitParam));

        IPLLib.applicationStarted();
    }


    private void initFeed() {
        FeedGlobals.init(getApplicationContext());
    }


    private void initCrab() {
        try {
            // If init throws NullPointerException, the uid, channel and other Crab settings are
            // never applied.
            CrabSDK.init(this, crabKey);
        } catch (NullPointerException e) {
            return;
        }
        CrabSDK.setUid(PackageUtils.getAndroidId(getApplicationContext()));
        CrabSDK.setCollectScreenshot(false);
        CrabSDK.setDebugMode(false);
        CrabSDK.setSendPrivacyInformation(true);
        CrabSDK.setUploadCrashOnlyWifi(false);
        CrabSDK.setUsersCustomKV("PackageName", getPackageName());
        CrabSDK.setChannel(AppInstallUtils.getChannel(getApplicationContext()));
    }

    private void initRecorder() {
        AppContext.Builder builder = new AppContext.Builder();
        builder.context = getApplicationContext();
        builder.debug = false;

        builder.env = "prod";

        NotifyUi.init(builder);

        RecorderHelper.getInstance().init();
    }

    private void initChannel() {
        // A null result means no language is stored, and the system locale is kept.
        String lang = AppSettings.getAppLanguage(null);
        if (lang != null) {
            AppLanguages.setAppLocale(this, lang);
        }
    }


    /**
     * Repeating broadcast every 12 h (12*60*60*1000 = 43,200,000 ms), first fired 10 s after the
     * call. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this
     * again replaces the alarm instead of adding one.
     */
    public void scheduleAlarm() {
        Context context = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent("com.duapps.gif.emoji.gifmaker.action.TWELVE_HOURS_ALARM");
        // Lets the broadcast reach receivers while the package is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pgIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            try {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, 12 * 60 * 60 * 1000L, pgIntent);
            } catch (SecurityException e) {
                try {
                    // Falls back to RTC, which does not wake the device. If this also throws, no
                    // alarm is set.
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 10000, 12 * 60 * 60 * 1000L, pgIntent);
                } catch (SecurityException se) {
                    Logger.d("GIFMakerApp", "this phone cant use alarm");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the stored locale, because a configuration change can reset it.
        initChannel();
        GifFloatManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance works for everything below and for DaemonService.onDestroy.
        instance = this;
        Logger.init("GIFMaker");
        BackgroundExecutor.init();
        initCrab();
        initRecorder();
        // Must run before initIpl, which reads the first install time from AppSettings.
        AppSettings.init(this);
        UserGuideHelper.init(this);
        initIpl();
        initFeed();
        // Listens for package installs, so installs from the ad offers are rewarded.
        PackageInstallHandler.init(this);

        // Usage reports
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (UsageReporter.isReportDisabled()) {
                    UsageReporter.reportClearData();
                }
                if (UsageReporter.isFirstOpen()) {
                    IPLLib.reportEvent("install_time", "" + AppSettings.getFirstInstallTimeMillis());
                    UsageReporter.reportNewUser();
                }

                UsageReporter.reportDailyStart();
            }
        });

        initChannel();
        // On API O and up, two periodic jobs replace the alarm. Ids 1 and 2 must stay distinct;
        // scheduling an existing id replaces that job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), DailyReportJobService.class.getName()));
                // 30 s initial backoff; policy 0 is linear.
                builder.setBackoffCriteria(30 * 1000L, 0);
                builder.setPeriodic(12 * 60 * 60 * 1000L);
                int result = scheduler.schedule(builder.build());
                if (result == JobScheduler.RESULT_FAILURE) {
                    Logger.warn("schedule job failed");
                }

                builder = new JobInfo.Builder(2, new ComponentName(getPackageName(), AliveReportJobService.class.getName()));
                builder.setBackoffCriteria(30 * 1000L, 0);
                // 4 h = 14,400,000 ms.
                builder.setPeriodic(4 * 60 * 60 * 1000L);
                result = scheduler.schedule(builder.build());
                if (result == JobScheduler.RESULT_FAILURE) {
                    Logger.warn("schedule job failed");
                }
            }
        } else {
            scheduleAlarm();
        }

        // Clean Permanent Dir
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = (new File(FileUtil.getPermanentDir())).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return System.currentTimeMillis() - pathname.lastModified() > 86400000L;
                    }
                });
                // listFiles returns null when the directory is missing or unreadable; then nothing
                // is deleted.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    ExifHelper.deleteFile(file);
                }
            }
        });

        // Trim Cache Size
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DiskCache.getInstance().trimCache(AppSettings.getMaxCacheBytes());
            }
        });

        // The daemon runs only when at least one keyboard-enabled package is stored.
        if (AppSettings.hasKeyboardEnabledPackages()) {
            DaemonService.startDaemon(this);
        }
    }
}
