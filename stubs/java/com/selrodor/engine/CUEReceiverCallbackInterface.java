/*
 * Stand-in for the CUE tone-detection engine (see CUEEngine).
 */
package com.selrodor.engine;

public interface CUEReceiverCallbackInterface {
    /**
     * A heard trigger as JSON, which CUETrigger.parse reads.
     */
    void run(String json);
}
