package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;

/**
 * Adds one more comment to the complaint record of a rated work, with NewComplaint's fields. The listener
 * gets true only when the server status is "OK", false on any other reply or failure (never null).
 */
public class NewComplaintContent extends NewComplaint {

    public NewComplaintContent(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        super(app, listener, "https://cc.dispatch.example/ccapp/cgi/get.do/newComplaintContent");
    }
}
