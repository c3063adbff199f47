package com.obtetec.gettaxi;

/**
 * Callback of a web-service task: receives the task's result on the UI thread.
 */
public interface OnTaskCompleted<T> {
    void onTaskCompleted(T result);
}
