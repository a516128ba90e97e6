/*
 * Stand-in for the Firebase JobDispatcher library (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Carries a started job's tag and extras to onStartJob.
 */
public final class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
