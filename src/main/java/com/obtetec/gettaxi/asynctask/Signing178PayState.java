/*
 * Looks up the payment state of a work id in the background and passes it to the listener on the
 * UI thread. The reply's pay_state object is returned only when its status is "OK". Otherwise, and
 * on any failure, the listener receives null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class Signing178PayState extends AsyncTask<Signing178PayState.Request, Void, JSONObject> {

    private TaxiApp app;
    private OnTaskCompleted<JSONObject> listener;

    public Signing178PayState(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // The body holds a single field, the first Request's workId.
            Request p = params[0];

            JSONObject json = new JSONObject();
            json.put("work_id", p.workId);

            // payWidState
            connection.setUrl("https://ccwid.taxi.example/ccapp/cgi/get.do/payWidStateGet");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());
            JSONObject payState = response.optJSONObject("pay_state");
            // A missing pay_state is compared as "ERR", so it gives null, just like any status
            // other than "OK".
            return "OK".equals(payState != null ? payState.optString("status", "") : "ERR") ? payState : null;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject payState) {
        super.onPostExecute(payState);

        if (listener != null) {
            listener.onTaskCompleted(payState);
        }
    }

    public class Request {
        private String workId;

        public Request(String workId) {
            this.workId = workId;
        }
    }

}
