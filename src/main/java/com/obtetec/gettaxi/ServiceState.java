/*
 * Holds five task runner references shared between threads; volatile makes a reference set on one
 * thread visible to the others.
 */
package com.obtetec.gettaxi;

import com.obtetec.util.TaskRunner;

public class ServiceState {

    public volatile TaskRunner mTaskRunnerCancel;
    public volatile TaskRunner mTaskRunnerLog;
    public volatile TaskRunner mTaskRunnerAd;
    public volatile TaskRunner mTaskRunnerPay;
    public volatile TaskRunner mTaskRunnerRequest;
    
}
