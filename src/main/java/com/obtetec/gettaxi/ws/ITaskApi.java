/*
 * Callback pair for a TaskApi: done receives the finished task, and error receives the task with
 * its exception.
 */
package com.obtetec.gettaxi.ws;

public interface ITaskApi {

    public void done(TaskApi task);
    public void error(TaskApi task, Exception e);

}
