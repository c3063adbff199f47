/*
 * Posts the user's phone as a JSON body to an auto-extend endpoint and wraps the reply's Status,
 * StatusCode and StatusMessage in a RedeemDiscountResult. The task takes no arguments, since the
 * app supplies the phone. Any exception is logged with the URL and raw response and gives null.
 * onPostExecute forwards null to the listener just as it does a parsed result. The response code
 * is not checked, so any JSON reply becomes a result.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class DiscountExtendableDaysP2 extends AsyncTask<Void, Void, DiscountExtendableDaysP2.RedeemDiscountResult> {
    public TaxiApp app;
    public OnTaskCompleted<RedeemDiscountResult> listener;

    public DiscountExtendableDaysP2(TaxiApp app, OnTaskCompleted<RedeemDiscountResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public RedeemDiscountResult doInBackground(Void... voids) {
        // Created outside the try so that the catch can read its URL and response data for the
        // log.
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("User", app.getPhone());
            bodyJson.put("UserType", "customer-phone");

            connection.setUrl("https://shopback.cab-company.example/api/v1/auto-extend");
            // Sent as a raw JSON body, not as a form field.
            connection.post(bodyJson.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());
            return new RedeemDiscountResult(response);
        } catch (Exception ex) {
            CrashUtil.logException(ex,
                "url", connection.getUrl(),
                "response", connection.getResponseData()
                );
        }
        return null;
    }

    @Override
    public void onPostExecute(RedeemDiscountResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing task instance; the fields
     * start as "" so they never hold null.
     */
    public class RedeemDiscountResult {
        public String status = "";
        public String statusCode = "";
        public String statusMessage = "";

        public RedeemDiscountResult() {
        }

        public RedeemDiscountResult(JSONObject data) {
            this();
            // optString gives "" for any missing key, so an empty JSON object yields a result with
            // all three fields blank.
            this.status = data.optString("Status");
            this.statusCode = data.optString("StatusCode");
            this.statusMessage = data.optString("StatusMessage");
        }

        public String getStatus() {
            return status;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }
}
