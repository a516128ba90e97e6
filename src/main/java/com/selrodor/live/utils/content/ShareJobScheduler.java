/*
 * Schedules uploads through Firebase JobDispatcher. scheduleShareJob fills a bundle with the
 * service id, the video board url from resources, the photo uri, its mime type and a try count of
 * 0. scheduleJob then hands any such bundle to CUEShareService under a tag. Tests build the same
 * "arg:" bundle by hand, so these keys act as the job's input format.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.selrodor.live.R;
import com.selrodor.live.repository.CUEShareService;

/**
 * Schedules the upload of a photo to the video board, which CUEShareService runs.
 */
public final class ShareJobScheduler {
    private ShareJobScheduler() { }

    /**
     * The photo goes to the video board of the service serviceId.
     */
    public static void scheduleShareJob(Context context, int serviceId, Uri fileUri) {
        Bundle extras = new Bundle();
        // The service id is stored as a string, not an int, so a reader of the bundle must use
        // getString.
        extras.putString("arg:serviceId", String.valueOf(serviceId));
        extras.putString("arg:url", context.getString(R.string.cue_videoboard_url));
        extras.putString("arg:data", fileUri.toString());
        extras.putString("arg:mime", "image/jpeg");
        extras.putInt("arg:try", 0);
        // The tag is derived from the photo uri, so each photo gets its own tag; a delay of 0
        // makes the job eligible at once.
        scheduleJob(context, "share:" + fileUri, extras, 0);
    }

    public static void scheduleJob(Context context, String tag, Bundle extras, int delaySeconds) {
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
        Job job = dispatcher.newJobBuilder()
                .setService(CUEShareService.class)
                .setTag(tag)
                .setExtras(extras)
                .setTrigger(Trigger.executionWindow(delaySeconds, delaySeconds + 30))
                .build();
        dispatcher.schedule(job);
    }
}
