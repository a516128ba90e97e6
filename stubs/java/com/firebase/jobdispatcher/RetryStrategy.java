/*
 * Stand-in for the Firebase JobDispatcher library (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() { }
}
