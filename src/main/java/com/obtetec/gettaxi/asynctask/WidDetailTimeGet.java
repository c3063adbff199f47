/*
 * Sends the work id and the phone as one form field named "json" that holds a JSON string. On
 * status "OK", the whole reply object is wrapped in a Result that copies seven time strings.
 * onPostExecute passes the Result, or null, to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the timestamps of one work (params[0] is the work id): created, done, pick-up and so on.
 * The listener gets null on any failure or a status other than "OK".
 */
public class WidDetailTimeGet extends AsyncTask<String, Void, WidDetailTimeGet.Result> {

    private TaxiApp app;
    private OnTaskCompleted<Result> listener;

    public WidDetailTimeGet(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject body = new JSONObject();
            // Only params[0] is read; any extra work ids are ignored.
            body.put("work_id", params[0]);
            body.put("phone", app.getPhone());
            // Capacity is 1 because exactly one form field, "json", carries the whole body.
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://dispatch.example/ccapp/cgi/get.do/widDetailTimeGet");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            // A missing status key throws into the catch, so it also ends as null, the same as a
            // non-OK status.
            if ("OK".equals(response.getString("status"))) {
                // The time keys are read from the top level of the reply, alongside status, not
                // from a nested object.
                return new Result(response);
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Each time is the server's display text; a missing key gives "".
     */
    public class Result {
        /**
         * Each field is set only in the constructor and exposed only by a getter, so a Result does
         * not change after it is built.
         */
        private String createTime;
        private String doneTime;
        private String actualTime;
        private String customerTime;
        private String customerTime2;
        private String custCancelTime;
        private String drvGiveUpTm;

        public Result(JSONObject json) {
            // optString turns non-string values into text, so a numeric 5 in the reply becomes
            // "5".
            createTime = json.optString("create_time");
            doneTime = json.optString("done_time");
            actualTime = json.optString("actual_time");
            customerTime = json.optString("customer_time");
            customerTime2 = json.optString("customer_time2");
            // These two keys use the short "_tm" ending rather than "_time", so any rename must
            // keep the exact server key.
            custCancelTime = json.optString("cust_cancel_tm");
            drvGiveUpTm = json.optString("drv_giveup_tm");
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDoneTime() {
            return doneTime;
        }

        public String getActualTime() {
            return actualTime;
        }

        public String getCustomerTime() {
            return customerTime;
        }

        public String getCustomerTime2() {
            return customerTime2;
        }

        public String getCustCancelTime() {
            return custCancelTime;
        }

        public String getDrvGiveUpTm() {
            return drvGiveUpTm;
        }
    }
}
