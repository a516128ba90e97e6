package com.selrodor.live.fragments;

/**
 * A screen that handles back itself.
 */
public interface BackPressHandler {
    /**
     * @return true when the press was handled.
     */
    boolean onBackPressed();
}
