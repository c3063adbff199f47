package com.obtetec.gettaxi.asynctask.iCash;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks how the icash pay binding started by ICashGetBindingUrl (named by its binding token) ended.
 * The listener gets the payment token of the bound account, "" when the account was not bound,
 * or null when the call or parsing fails.
 */
public class ICashGetBindingResult extends AsyncTask<String, Void, String> {
    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public ICashGetBindingResult(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * params[0] is the binding token.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("memberId", app.getPhone());
            json.put("bindingToken", params[0]);

            conn.setUrl("https://payapi.fleet.example/icashpay/getBindingResult.php");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject response = new JSONObject(conn.getResponseData());
            if (response.optInt("Svc") == 1 && response.optInt("Api_ret") == 1) {
                return response.optString("paymentToken");
            }
            return "";
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String paymentToken) {
        super.onPostExecute(paymentToken);
        if (null != listener) listener.onTaskCompleted(paymentToken);
    }
}
