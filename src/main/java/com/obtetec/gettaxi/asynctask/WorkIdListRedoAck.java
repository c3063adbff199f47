/*
 * Posts the work id, both the full and short phone, the OS name and the app type as one "json"
 * form field. The reply is reduced to whether status equals "OK". onPostExecute hands that Boolean
 * to the listener on the UI thread.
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
 * Acknowledges that the app has taken over a work the server re-dispatched (redo). The listener
 * gets true only when the server status is "OK", false otherwise.
 */
public class WorkIdListRedoAck extends AsyncTask<WorkIdListRedoAck.Request, Void, Boolean> {

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public WorkIdListRedoAck(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject body = new JSONObject();
            body.put("work_id", params[0].workId);
            body.put("phone", app.getPhone());
            // The short phone is sent alongside the full phone; both come from the application
            // object.
            body.put("short_phone", app.getShortPhone());
            body.put("os_type", "android");
            body.put("source", app.getString(R.string.appTypeNew));
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://dispatch.example/ccapp/cgi/get.do/widListRedoAck");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            // The comparison is exact and case-sensitive, so "ok" gives false; a missing status
            // key throws into the catch.
            return "OK".equals(response.getString("status"));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // Failures and non-OK replies both give false, so the listener cannot tell them apart; the
        // value passed on is never null.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // With a null listener, the acknowledgement is still sent but its outcome is dropped.
            listener.onTaskCompleted(result);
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
