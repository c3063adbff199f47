/*
 * Submits a point payment for a fare and returns the server's message. doInBackground takes the
 * amount, a pay id and an ec id and posts them with the member phone as a form field named json.
 * It returns dmsg only when the HTTP status is 200 and the reply's status is 100. Every other
 * outcome, including a non-numeric amount, gives null to the optional listener.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class DoMPointPay extends BaseAsyncTask<String, Void, String> {
    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public DoMPointPay(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... datas) {
        try {
            // Integer.valueOf throws on text such as "12.5" or an empty string; the catch logs it
            // and the task returns null.
            int amount = Integer.valueOf(datas[0]);
            String pay_id = datas[1];
            String ec_id = datas[2];

            HashMap<String, String> post_data = new HashMap<>();
            JSONObject json = new JSONObject();
            json.put("Memid", app.getPhone());
            json.put("OrderDesc", "車資");
            json.put("PurchAmt", amount);
            json.put("Pay_id", pay_id);
            json.put("Ec_id", ec_id);
            post_data.put("json", json.toString());

            HttpConnection conn = new HttpConnection();
            conn.setUrl("https://payxap.taxi-backend.example/payXepApi/cgi/get.do/payPointCap");
            conn.send(post_data);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject data = new JSONObject(conn.getResponseData());
                if (data.optInt("status") == 100)
                    return data.optString("dmsg");
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (null != listener) listener.onTaskCompleted(result);
    }
}
