package com.obtetec.gettaxi;

/**
 * Callback of the older web-service tasks, which hand on the server's reply as a string.
 */
public interface OnTaskCompletedOld {
    void onTaskCompleted(String result);
}
