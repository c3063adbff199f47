package com.obtetec.util;

/**
 * Body of one of the app's worker threads (log, request, cancel, ad, pay). It keeps its thread
 * alive until abort() is called.
 */
public class TaskRunner implements Runnable {
    private boolean aborted = false;

    @Override
    public synchronized void run() {
        while (!aborted) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Ends run(), so the thread that runs this finishes.
     */
    public synchronized void abort() {
        aborted = true;
        notifyAll();
    }
}
