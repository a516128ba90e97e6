package com.selrodor.live.model;

/**
 * A service that a trigger tone can start.
 */
public interface CUETriggerable {
    CUEService getService();

    /**
     * The length of the show in milliseconds; Long.MAX_VALUE when it has none.
     */
    long getLength();

    /**
     * 1 UPN, 2 light show, 3 selfie cam, 4 trivia.
     */
    int getType();
}
