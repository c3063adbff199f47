package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the payment gateway for the fare the driver entered for a pending mobile payment. Execute
 * it with (qrid, encode, akey). The listener gets the amount text, or null while there is none
 * yet or on any failure (callers poll).
 */
public class GetAmt extends AsyncTask<String, Void, String> {
    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public GetAmt(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... param) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject japp = new JSONObject();
            japp.put("target", "pay_hgw");
            japp.put("token", "get_amt");
            japp.put("qrid", param[0]);
            japp.put("encode", param[1]);
            japp.put("akey", param[2]);
            japp.put("memid", app.getPhone());

            HashMap<String, String> params = new HashMap<>(1);
            params.put("json", japp.toString());
            connection.setUrl("https://paygw.cab-company.example/redir/get.do/tohgw");
            connection.post(params);

            JSONObject response = new JSONObject(connection.getResponseData());
            String amt = response.optString("amt");
            if ("OK".equals(response.optString("status")) && amt.length() > 0) {
                return amt;
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", connection.getUrl(), "response", connection.getResponseData());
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
