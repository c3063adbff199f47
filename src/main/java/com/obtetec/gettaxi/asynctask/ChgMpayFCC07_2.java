/*
 * Sends one payment-gateway request for a single work id on a background thread, and reports the
 * outcome on the UI thread. doInBackground builds a JSON payload and posts it as the form field
 * "json". It yields the string "OK" only when the server answers HTTP 200 with status "OK". Every
 * other outcome, including any exception, yields null. onPostExecute hands that value to the
 * listener if one was given.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ChgMpayFCC07_2 extends AsyncTask<String, Void, String> {
    public TaxiApp app;
    public OnTaskCompleted<String> listener;

    public ChgMpayFCC07_2(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... param) {
        try {
            String uri = "https://paygw.cab-company.example/redir/get.do/tohgw";
            // param[0] must exist; calling execute() with no arguments throws here, and the catch
            // turns that into a null result.
            String workId = param[0];

            JSONObject japp = new JSONObject();
            japp.put("target", "pay_hgw");
            japp.put("token", "FCC07-2");
            japp.put("evtid", "2");
            japp.put("work_id", workId);
            // The same work id is sent under both keys.
            japp.put("qrid", workId);
            japp.put("encode", "3");
            japp.put("memid", app.getPhone());

            HashMap<String, String> params = new HashMap<>(1);
            params.put("json", japp.toString());

            HttpConnection connection = new HttpConnection();
            connection.setUrl(uri);
            connection.post(params);
            if (connection.getResponseCode() == 200) {
                JSONObject response = new JSONObject(connection.getResponseData());
                // optString returns "" for a missing status, so a reply without a status takes the
                // null path instead of throwing.
                if (response.optString("status").equals("OK")) {
                    return response.optString("status");
                }
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        // Reached on a non-200 code, a status other than "OK", or any exception.
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
