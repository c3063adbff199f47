/*
 * Posts one Request's tokens, ids and amount, plus the member's phone as memberId, to the PX Pay
 * endpoint. The reply is reduced to a three-state Boolean for the listener. Callers must treat
 * false (a reply that refuses) and null (no usable reply) as different cases.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Pays with a bound PX Pay account (its token and authorised debit token). The listener gets true
 * when Svc and Api_ret are both 1, false for any other reply, and null when the call or
 * parsing fails.
 */
public class DoPxPay extends AsyncTask<DoPxPay.Request, Void, Boolean> {

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public DoPxPay(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first argument is read; executing with none ends in the catch and a null
            // result.
            Request req = params[0];
            JSONObject node = new JSONObject();
            // The memberId sent is the member's phone from TaxiApp; the Request carries no member
            // id.
            node.put("memberId", app.getPhone());
            node.put("bindingToken", req.pxToken);
            node.put("authDebitToken", req.authDebitToken);
            node.put("payId", req.payId);
            node.put("ecId", req.ecId);
            node.put("qrId", req.qrId);
            node.put("amount", req.amount);

            connection.setUrl("https://payapi.fleet.example/PxPay/doPay.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject json = new JSONObject(connection.getResponseData());
            // Both values must be exactly 1, and a missing key reads as 0. So {"Svc":1} gives
            // false, while {"Svc":1,"Api_ret":1} gives true; the result is autoboxed to Boolean.
            return json.optInt("Svc") == 1 && json.optInt("Api_ret") == 1;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // Reached only after the catch, giving the null case.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * A holder whose fields are sent unchanged; amount goes out as a JSON number.
     */
    public class Request {
        private String pxToken;
        private String payId;
        private String ecId;
        private String authDebitToken;
        private String qrId;
        private int amount;

        public Request(String pxToken, String payId, String ecId, String authDebitToken, String qrId, int amount) {
            this.pxToken = pxToken;
            this.payId = payId;
            this.ecId = ecId;
            this.authDebitToken = authDebitToken;
            this.qrId = qrId;
            this.amount = amount;
        }
    }
}
