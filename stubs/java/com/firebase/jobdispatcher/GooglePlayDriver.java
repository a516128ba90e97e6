/*
 * Stand-in for the Firebase JobDispatcher library (see FirebaseJobDispatcher): the driver sets an
 * AlarmManager alarm per tag at the start of the job's window; the alarm starts the job's service
 * with the tag and extras, which JobService turns into onStartJob.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver {
    private static final Map<String, PendingIntent> pendingByTag = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job) {
        Intent intent = new Intent(context, job.service)
                .setData(Uri.fromParts("job", job.tag, null));
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        long start = System.currentTimeMillis() + job.trigger.windowStart * 1000L;
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        synchronized (pendingByTag) {
            pendingByTag.put(job.tag, pending);
        }
        alarms().set(AlarmManager.RTC_WAKEUP, start, pending);
    }

    void cancel(String tag) {
        PendingIntent pending;
        synchronized (pendingByTag) {
            pending = pendingByTag.remove(tag);
        }
        if (pending != null) {
            alarms().cancel(pending);
        }
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
