/*
 * Redeems a discount item, identified by its did, against the member's DPoint points and reports
 * the server's answer. The JSON request goes out as a single "json" form pair, and the reply is
 * wrapped in RedeemDiscountResult. Any exception is logged together with the URL and the raw
 * response, and the listener then gets null.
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

public class RedeemDiscountBill extends AsyncTask<RedeemDiscountBill.Request, Void, RedeemDiscountBill.RedeemDiscountResult> {
    private TaxiApp app;
    private OnTaskCompleted<RedeemDiscountResult> listener;

    public RedeemDiscountBill(TaxiApp app, OnTaskCompleted<RedeemDiscountResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected RedeemDiscountResult doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            // Only the first Request is used. Request and RedeemDiscountResult are inner classes,
            // so they are created through an instance of this task.
            Request request = params[0];
            HashMap<String, String> pairs = new HashMap<>(1);
            JSONObject json = new JSONObject();
            json.put("memid", app.getPhone());
            json.put("appId", app.getString(R.string.appTypeNew));
            json.put("pointType", "DPoint");
            json.put("did", request.did);
            conn.setUrl("https://mpoint.cabapp.example/MPoint/1.0.0t/PointRedeem.ashx");
            pairs.put("json", json.toString());
            conn.send(pairs);
            json = new JSONObject(conn.getResponseData());
            return new RedeemDiscountResult(json);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(RedeemDiscountResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private String did;

        public Request(String did) {
            this.did = did;
        }
    }

    public class RedeemDiscountResult {
        private int statusCode = 0;
        private String msg = "";
        /**
         * true applies only to the no-argument constructor. The JSON constructor overwrites it.
         */
        private boolean isVaild = true;

        public RedeemDiscountResult() {
        }

        public RedeemDiscountResult(JSONObject json) {
            this();
            // The opt readers fall back to defaults when a key is missing. A reply of {} gives
            // status code 0, message "" and isVaild false.
            statusCode = json.optInt("status_code");
            msg = json.optString("msg");
            isVaild = json.optBoolean("isVaild");
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getMsg() {
            return msg;
        }

        public boolean isVaild() {
            return isVaild;
        }
    }
}
