/*
 * Runs the daily report task with the application instance as a scheduled job. The report runs
 * through BackgroundExecutor, so onStartJob returns before the work is done. The job is then
 * marked finished from that task.
 */
package com.duapps.gifmaker.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.util.DailyTaskUtil;
import com.briromex.base.thread.BackgroundExecutor;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DailyReportJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DailyTaskUtil.runDailyReport(GIFMakerApp.getInstance());
                // Called only after the report call returns, so the scheduler keeps the job alive
                // until then; false asks for no retry.
                jobFinished(params, false);
            }
        });
        // 是否需要晚点完成
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // 如果任务没完成，是否需要重新调度
        return false;
    }
}
