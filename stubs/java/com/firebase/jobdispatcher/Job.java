/*
 * Stand-in for the Firebase JobDispatcher library (see FirebaseJobDispatcher). Lifetime,
 * constraints and the retry strategy are taken and not applied.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Collects a job's service, tag, extras and trigger through a builder; setReplaceCurrent ignores
 * its argument, and build checks nothing, unlike the library, which rejects a job without service
 * or tag.
 */
public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;
    final Trigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
        trigger = builder.trigger;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private Trigger trigger = Trigger.executionWindow(0, 0);

        Builder() { }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setConstraints(int[] constraints) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
