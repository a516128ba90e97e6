/*
 * Fetches cue theme data in a background job and, for range jobs, schedules the next run inside a
 * daily time-of-day window. Companion.enqueueRange turns the start and end times into second
 * offsets from now. It schedules a network-bound job that carries the API key and both times as
 * extras. onStartJob fetches the theme with the key from the extras, or the bundled key, then
 * notifies listeners and finishes the job. If the job carries the range tag and complete extras,
 * it calls enqueueRange again, so each run books the next one.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.os.Bundle;

import com.selrodor.live.CUEController;
import com.selrodor.live.R;
import com.selrodor.live.utils.TimeUtils;
import com.selrodor.live.viewmodel.CueDataNotifier;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Calendar;

import kotlin.Pair;

public final class CUEDataUpdateService extends JobService {

    private static final String JOB_TAG_RANGE = "range";
    private static final String ARG_CUE_API_KEY = "arg:api_key";
    private static final String ARG_CUE_START_TIME = "arg:start_time";
    private static final String ARG_CUE_END_TIME = "arg:end_time";

    public static final class Companion {

        public void enqueueRange(Context context, String apiKey, String start, String end) {
            final FirebaseJobDispatcher dispatcher =
                    new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
            // Cancelling by tag, together with setReplaceCurrent, makes a new call replace an
            // earlier range job rather than add a second one.
            dispatcher.cancel(JOB_TAG_RANGE);

            // The window is a pair of offsets in seconds from now, for example (82800, 90000) for
            // an 08:00 to 10:00 window asked for at 09:00.
            final Pair<Integer, Integer> interval = computeExecutionWindow(start, end);

            final Bundle extras = new Bundle(3);
            extras.putString(ARG_CUE_API_KEY, apiKey);
            extras.putString(ARG_CUE_START_TIME, start);
            extras.putString(ARG_CUE_END_TIME, end);

            final Job job = dispatcher.newJobBuilder()
                    .setService(CUEDataUpdateService.class)
                    .setTag(JOB_TAG_RANGE)
                    .setLifetime(2) // Lifetime.FOREVER
                    .setReplaceCurrent(true)
                    .setExtras(extras)
                    .setConstraints(new int[] { 2 }) // Constraint.ON_ANY_NETWORK
                    .setTrigger(Trigger.executionWindow(interval.getFirst(), interval.getSecond()))
                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                    .build();

            dispatcher.schedule(job);
        }

        private Pair<Integer, Integer> computeExecutionWindow(String startTime, String endTime) {
            Calendar now = Calendar.getInstance();
            Calendar start = TimeUtils.INSTANCE.parseTimeOfDay(startTime);
            Calendar end = TimeUtils.INSTANCE.parseTimeOfDay(endTime);

            // Start already passed today: move the whole window to the next day.
            if (start.before(now)) {
                // Only start is compared with now, so a window that has begun but not ended still
                // moves whole to tomorrow; shifting end too keeps its length. At 09:00 with 08:00
                // to 10:00, start becomes 23 h away and end 25 h away.
                start.set(Calendar.DAY_OF_YEAR, start.get(Calendar.DAY_OF_YEAR) + 1);
                end.set(Calendar.DAY_OF_YEAR, end.get(Calendar.DAY_OF_YEAR) + 1);
            }

            // Differences are truncated to whole seconds; a shift of one day keeps them far inside
            // int range.
            int startSeconds = (int) ((start.getTimeInMillis() - now.getTimeInMillis()) / 1000);
            int endSeconds = (int) ((end.getTimeInMillis() - now.getTimeInMillis()) / 1000);

            return new Pair<>(startSeconds, endSeconds);
        }

        private Companion() { }
    }

    public static final Companion Companion = new Companion();

    @Override
    public boolean onStartJob(final JobParameters job) {
        // The fetch completes asynchronously, which is why onStartJob returns true: the job stays
        // running until jobFinished is called in this callback.
        CUEController.fetchCueTheme(this, resolveApiKey(job), theme -> {
            CueDataNotifier.companion.notifyNewCueData(this);
            // Only a failed fetch asks for a reschedule.
            jobFinished(job, theme == null);

            // A run fired inside the window finds start already past, so enqueueRange books the
            // same window on the following day. Any missing extra ends the chain without
            // rescheduling.
            if (JOB_TAG_RANGE.equals(job.getTag())) {
                final Bundle extras = job.getExtras();
                if (extras == null) {
                    return;
                }

                final String apiKey = extras.getString(ARG_CUE_API_KEY);
                if (apiKey == null) {
                    return;
                }

                final String start = extras.getString(ARG_CUE_START_TIME);
                if (start == null) {
                    return;
                }

                final String end = extras.getString(ARG_CUE_END_TIME);
                if (end == null) {
                    return;
                }

                Companion.enqueueRange(this, apiKey, start, end);
            }
        });

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to run the job again if it is stopped before
        // jobFinished.
        return true;
    }

    /**
     * The bundled client key is used when the job has no extras or the extras hold no key entry.
     */
    private String resolveApiKey(JobParameters job) {
        final Bundle extras = job.getExtras();
        if (extras == null) {
            return getString(R.string.cue_client_api_key);
        }

        if (extras.containsKey(ARG_CUE_API_KEY)) {
            return extras.getString(ARG_CUE_API_KEY);
        }

        return getString(R.string.cue_client_api_key);
    }
}
