/*
 * Posts the work id, phone, OS name and app type as one "json" form field. From the reply it
 * extracts call_phone when status is "OK". onPostExecute hands the number, "", or null to the
 * listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks for the phone number to reach the driver of a past work (e.g. about a lost item). The
 * listener gets the number, "" when the server has none, or null on any failure.
 */
public class WorkIdBookCall extends AsyncTask<WorkIdBookCall.Request, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public WorkIdBookCall(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject body = new JSONObject();
            body.put("work_id", params[0].workId);
            body.put("phone", app.getPhone());
            body.put("os_type", "android");
            // The source value is the app type string resource, not a constant.
            body.put("source", app.getString(R.string.appTypeNew));
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://cc.dispatch.example/ccapp/cgi/get.do/widBookCall");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            // A missing status key throws, and that becomes null rather than "".
            if ("OK".equals(response.getString("status"))) {
                // Status "OK" without a call_phone key also gives "".
                return response.optString("call_phone", "");
            }
            // A non-OK status is not treated as an error: it gives "" just like an OK reply with
            // no number, so callers must read "" as "no number".
            return "";
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // Reached only through exceptions, such as a failed request or an unparseable body.
        return null;
    }

    @Override
    protected void onPostExecute(String phone) {
        super.onPostExecute(phone);
        if (listener != null) {
            listener.onTaskCompleted(phone);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(workId).
     */
    public class Request {
        private String workId;

        public Request(String workId) {
            this.workId = workId;
        }
    }
}
