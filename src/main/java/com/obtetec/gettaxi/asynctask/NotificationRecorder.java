/*
 * Reports to a push report endpoint that a notification with a given id reached a given status. It
 * sends member phone, app class id, push serial and status as a key-value map. The method always
 * returns null, and failures are only logged.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

public class NotificationRecorder extends AsyncTask<String, Void, String> {

    /**
     * Status value passed as params[1] when a push has been received.
     */
    public static final String ACTION_RECEIVE = "receive";

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public NotificationRecorder(TaxiApp app, OnTaskCompleted<String> listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpConnection httpConnection = new HttpConnection();

        try{
            String id = params[0];
            String action = params[1];

            HashMap<String, String> props = new HashMap<>();
            props.put("memid", app.getPhone());
            props.put("classId", app.getString(R.string.appTypeNew));
            // A null id is sent as an empty serial rather than left out.
            props.put("pushSn", id == null ? "" : id);
            props.put("pushStatus", action);

            String url = "https://custapp.fleet.example/ReferDef/pushReport.ashx";
            httpConnection.setUrl(url);
            httpConnection.send(props);

        } catch (Exception e){
            CrashUtil.logException(e);
        }

        return null;
    }
}
