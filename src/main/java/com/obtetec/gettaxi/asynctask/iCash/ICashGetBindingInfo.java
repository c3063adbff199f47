package com.obtetec.gettaxi.asynctask.iCash;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Checks the icash pay binding stored in the pay database (card key = member id, card token =
 * payment token). The listener gets the binding's status text when the server confirms it, "" when
 * it does not or nothing is bound, and null when the call or parsing fails.
 */
public class ICashGetBindingInfo extends AsyncTask<Void, Void, String> {
    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public ICashGetBindingInfo(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpConnection conn = new HttpConnection();
        try {
            PayDB payDb = new PayDB(app);
            payDb.open();
            PayCardBean bean = payDb.getThirdPayByPayId("icashpay");
            payDb.close();
            if (bean == null) {
                return "";
            }

            JSONObject json = new JSONObject();
            json.put("memberId", bean.getCardKey());
            json.put("paymentToken", bean.getCardToken());

            conn.setUrl("https://payapi.fleet.example/icashpay/getBindingInfo.php");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject response = new JSONObject(conn.getResponseData());
            if (response.getInt("Svc") == 1 && response.getInt("Api_ret") == 1) {
                return response.optString("paymentTokenStatus");
            }
            return "";
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        if (null != listener) listener.onTaskCompleted(status);
    }
}
