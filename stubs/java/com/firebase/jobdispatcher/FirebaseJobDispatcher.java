/*
 * Stand-in for the Firebase JobDispatcher library, which is not served: only the members this app
 * calls. Jobs are kept as AlarmManager alarms that start the job's service when its window opens.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * A job with the tag of a pending one replaces it.
     */
    public void schedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
