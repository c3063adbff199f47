/*
 * Posts the member's phone and a bill id as JSON to the wallet's redeem endpoint on a background
 * thread, then passes the reply's Status and StatusMessage to the listener on the UI thread. The
 * caller builds the task, creates its Request through that same task instance, and executes it
 * with that one Request.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Redeems a discount bill by its id into the member's discount wallet. The result is the parsed
 * reply, whatever its Status, or null on any failure.
 */
public class RedeemDiscountBillP2 extends AsyncTask<RedeemDiscountBillP2.Request, Void, RedeemDiscountBillP2.RedeemDiscountResult> {
    private TaxiApp app;
    private OnTaskCompleted<RedeemDiscountResult> listener;

    public RedeemDiscountBillP2(TaxiApp app, OnTaskCompleted<RedeemDiscountResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected RedeemDiscountResult doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("User", app.getPhone());
            json.put("UserType", "customer-phone");
            // Only params[0] is read; executing with no Request throws inside the try, so the
            // listener gets null.
            json.put("BillId", params[0].did);

            connection.setUrl("https://wallet.example/api/v1.1/sd-amount/redeem");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            // An empty or non-JSON body makes the JSONObject constructor throw, so the listener
            // gets null rather than a result with empty fields.
            return new RedeemDiscountResult(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(RedeemDiscountResult result) {
        super.onPostExecute(result);
        // With a null listener the redeem still happens, but its outcome is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(did); did is sent as BillId.
     */
    public class Request {
        private String did;

        public Request(String did) {
            this.did = did;
        }
    }

    /**
     * statusCode is the reply's Status ("Ok" or "Error"); missing keys give "".
     */
    public class RedeemDiscountResult {
        private String statusCode;
        private String statusMessage;

        public RedeemDiscountResult(JSONObject json) {
            statusCode = json.optString("Status");
            statusMessage = json.optString("StatusMessage");
        }

        public String getStatusCode() {
            return statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }
}
