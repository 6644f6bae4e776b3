/*
 * Runs a one-off JobScheduler job that hands an account ID and a call ID to SipService as a
 * call-status request. scheduleJob stores both values in the job extras under keys prefixed with
 * BuildConfig.TARGET_PKG, and onStartJob reads them back with the same keys, so the keys in the
 * two methods must stay in step.
 */
package net.gotev.sipservice;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SipJobService extends JobService {
    /**
     * Because the ID is fixed, scheduling again replaces a pending job with this ID instead of
     * queuing a second one.
     */
    private static final int JOB_ID = 1002;

    public SipJobService() {
        super();
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            PersistableBundle extra = params.getExtras();
            String accId = extra.getString(BuildConfig.TARGET_PKG + ".accountID");
            // If the key is missing, getInt yields 0.
            int callId = extra.getInt(BuildConfig.TARGET_PKG + ".callId");

            Intent intent = new Intent(getApplicationContext(), SipService.class);
            intent.setAction(BuildConfig.TARGET_PKG + ".getCallStatus");
            intent.putExtra(BuildConfig.TARGET_PKG + ".accountID", accId);
            intent.putExtra(BuildConfig.TARGET_PKG + ".callId", callId);
            getApplication().startService(intent);
            // The work is handed to SipService, so the job is finished when this method returns.
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            Log.d("SipJobService", "" + e.getMessage());
            // A failure is only logged; returning false marks the job done, so it is not retried.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    // Schedule the job
    public static void scheduleJob(Context context,String accId,int callId) {
        ComponentName serviceComponent = new ComponentName(context, SipJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(BuildConfig.TARGET_PKG + ".accountID", accId);
        bundle.putInt(BuildConfig.TARGET_PKG + ".callId", callId);
        builder.setExtras(bundle);
        // A zero override deadline makes the job due at once.
        builder.setOverrideDeadline(0);

        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        js.schedule(builder.build());

    }
}
