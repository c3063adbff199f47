package com.obtetec.util;

/**
 * A unit of work with a state: it is IDLE until it runs, START while running, and ends DONE or
 * ERROR (with mException). Subclasses report the end through done/error and then call idle().
 */
public abstract class TaskItem {

    public enum State {
        IDLE,
        START,
        DONE,
        ERROR
    }

    protected volatile State mState = State.IDLE;
    protected Exception mException;

    /**
     * Called when the work finished normally. Subclasses may override to take the result.
     */
    protected void done(TaskItem item) {
    }

    /**
     * Called when the work failed. Subclasses may override to report the error.
     */
    protected void error(TaskItem item, Exception e) {
    }

    /**
     * Called last, after done or error. Subclasses may override to release what the run held.
     */
    protected void idle() {
    }
}
