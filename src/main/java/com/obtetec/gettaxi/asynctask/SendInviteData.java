/*
 * Reports a referral call statistic for the member with the given dynamic flag and app id. The
 * JSON goes out as a single "json" form pair. The response is never read, there is no listener,
 * and errors are dropped, so callers get no sign of success or failure.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.HashMap;

import org.json.JSONObject;

public class SendInviteData extends AsyncTask<SendInviteData.Request, Void, Void> {
    private TaxiApp app;

    public SendInviteData(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            // Only the first Request is used. Because Request is an inner class, it is created as
            // task.new Request(flag).
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("appId", app.getString(R.string.appTypeNew));
            json.put("memid", app.getPhone());
            // A null dynamicFlag removes the "dflag" key instead of sending an empty value.
            json.put("dflag", request.dynamicFlag);
            HashMap<String, String> pairs = new HashMap<>(1);
            pairs.put("json", json.toString());

            conn.setUrl("https://custapp.cabapp.example/ReferDef/CallStat.ashx");
            conn.send(pairs);
        } catch (Exception e) {
            // Do nothing
        }
        return null;
    }

    public class Request {
        private String dynamicFlag;

        public Request(String dynamicFlag) {
            this.dynamicFlag = dynamicFlag;
        }
    }
}
