/*
 * Reserves a fare payment with a wallet service and returns the app payment URL from the reply, or
 * null. The reserve address defaults to a fixed URL and can be replaced through the
 * package-private constructor. The body carries the member phone, a fixed order description, the
 * amount and the two ids.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class DoLinePay extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;
    private String reserveUrl = "https://payapi.dispatch.example/LinePay2/reserve.php";

    public DoLinePay(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    /** For the wallets that reserve the same way at their own address. */
    DoLinePay(TaxiApp app, OnTaskCompleted<String> listener, String reserveUrl) {
        this(app, listener);
        // Overrides the default only after the public constructor has stored app and listener.
        this.reserveUrl = reserveUrl;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // params are 0 amount as an integer string, 1 Pay_id and 2 Ec_id; a non-integer amount
            // ends in null.
            int totalAmt = Integer.valueOf(params[0]);
            String payId = params[1];
            String ecId = params[2];
            HashMap<String, String> httpRequest = new HashMap<>();
            JSONObject request = new JSONObject();

            request.put("Memid", app.getPhone());
            request.put("OrderDesc", "\u8eca\u8cc7");

            request.put("PurchAmt", totalAmt);
            request.put("Pay_id", payId);
            request.put("Ec_id", ecId);

            httpRequest.put("json", request.toString());
            connection.setUrl(reserveUrl);
            connection.send(httpRequest);
            String respData = connection.getResponseData();
            JSONObject json = new JSONObject(respData);
            String svc = json.getString("Svc");
            String apiRet = json.getString("Api_ret");

            // Both Svc and Api_ret must be "1", so {"Svc":"1","Api_ret":"0"} gives null. A missing
            // key, PaymentUrlApp included, throws and is logged, which also gives null.
            if ("1".equals(svc) && "1".equals(apiRet)) {
                return json.getString("PaymentUrlApp");

            }

        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            try {
                listener.onTaskCompleted(result);
            } catch (Exception e) {
                // As in the other wallet task, a listener that throws gets a second call with
                // null.
                listener.onTaskCompleted(null);
            }
        }
    }
}
