package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reserves a Plus Pay payment and returns the URL for the app to open, or null when the
 * reservation is not accepted or fails. Execute it with (amount, payId, ecId).
 */
public class DoPlusPay extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public DoPlusPay(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            int totalAmt = Integer.valueOf(params[0]);
            String payId = params[1];
            String ecId = params[2];
            HashMap<String, String> httpRequest = new HashMap<>(1);
            JSONObject request = new JSONObject();

            request.put("Memid", app.getPhone());
            request.put("OrderDesc", "\u8eca\u8cc7");
            request.put("PurchAmt", totalAmt);
            request.put("Pay_id", payId);
            request.put("Ec_id", ecId);

            httpRequest.put("json", request.toString());
            connection.setUrl("https://payapi.dispatch.example/PlusPay/reserve.php");
            connection.send(httpRequest);
            JSONObject json = new JSONObject(connection.getResponseData());

            // Both Svc and Api_ret must be "1".
            if ("1".equals(json.getString("Svc")) && "1".equals(json.getString("Api_ret"))) {
                return json.getString("PaymentUrlApp");
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
