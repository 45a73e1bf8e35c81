package biz.minolor.mobiledatawidget.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import biz.minolor.mobiledatawidget.Constants;
import biz.minolor.mobiledatawidget.MobileDataWidgetActivity;
import biz.minolor.mobiledatawidget.MobileDataWidgetProvider;

/**
 * Brings the widget's live updates back after the app was trimmed: while a widget is enabled, its
 * run restarts the update service with the START_RECEIVER action.
 */
public class UpdateJobService extends JobService {
    private static final int JOB_ID = 174;

    public static void startJob(Context context) {
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJobService.class))
                .setOverrideDeadline(0) // run as soon as possible
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (MobileDataWidgetActivity.loadBooleanFromPref(this, Constants.ENABLED_WIDGET_KEY)) {
            MobileDataWidgetProvider.startService(this, true);
        }
        // All work is done here, nothing runs on.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
