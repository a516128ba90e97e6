/*
 * Stand-in for the Firebase JobDispatcher library (see FirebaseJobDispatcher): a service that turns
 * the start that a job's alarm sends into onStartJob, and stops when the job is finished or
 * onStartJob returns false.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // False says that no work is left, so the job ends there.
        if (!onStartJob(new JobParameters(intent.getData().getSchemeSpecificPart(), intent.getExtras()))) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends the job; a reschedule is not modelled.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
