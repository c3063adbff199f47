package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports the passenger's answer to "are you in the car?" for a work ("oncar_cfm" or
 * "oncar_fail"). Nothing is reported back; failures are only logged.
 */
public class WorkIdOnCarStateUp extends AsyncTask<WorkIdOnCarStateUp.Request, Void, Void> {

    private TaxiApp app;

    public WorkIdOnCarStateUp(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject body = new JSONObject();
            body.put("work_id", request.workId);
            body.put("state", request.state);
            body.put("phone", app.getPhone());
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://ccwid.dispatch.example/ccapp/cgi/get.do/widOnCarStateUp");
            connection.post(map);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(workId, state).
     */
    public class Request {
        private String workId;
        private String state;

        public Request(String workId, String state) {
            this.workId = workId;
            this.state = state;
        }
    }
}
