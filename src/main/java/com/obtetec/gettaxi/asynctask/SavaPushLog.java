/*
 * Sends the member phone, app type, push serial and the fixed status "open" as a string map
 * through HttpConnection.send on the worker thread. The reply is never read and there is no
 * listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

/**
 * Records that the user opened the app from a push notification. Nothing is reported back;
 * failures are only logged.
 */
public class SavaPushLog extends AsyncTask<SavaPushLog.Request, Void, Void> {

    private TaxiApp app;

    public SavaPushLog(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // An empty params array throws here and is only logged.
            Request request = params[0];
            HashMap<String, String> props = new HashMap<>();
            props.put("memid", app.getPhone());
            props.put("classId", app.getString(R.string.appTypeNew));
            props.put("pushSn", request.pushId);
            // Every call reports the same status; no other push state is sent from this class.
            props.put("pushStatus", "open");

            connection.setUrl("https://custapp.fleet.example/ReferDef/SavaPushLog.ashx");
            // Nothing after this call checks the status code or the body.
            connection.send(props);
        } catch (Exception e) {
            // Unlike the other tasks, the log carries only the exception, without the URL or the
            // reply.
            CrashUtil.logException(e);
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(pushId).
     */
    public class Request {
        /**
         * Read directly by doInBackground as the pushSn value.
         */
        private String pushId;

        public Request(String pushId) {
            this.pushId = pushId;
        }
    }
}
