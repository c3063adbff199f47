package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks whether the PX Pay binding started with PxPayGetBindingUrl (its token is kept in the
 * "BankSetting" preferences as "PxPayBindingToken") has been completed. The listener gets the
 * bound token, the text "null" when the account is not bound, or null on any failure.
 */
public class PxPayGetBindingInfo extends AsyncTask<Void, Void, String> {
    private OnTaskCompleted<String> listener;
    private TaxiApp app;

    public PxPayGetBindingInfo(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject node = new JSONObject();
            node.put("memberId", app.getPhone());
            node.put("bindingToken", app.getSharedPreferences("BankSetting", Context.MODE_PRIVATE).getString("PxPayBindingToken", ""));

            connection.setUrl("https://payapi.fleet.example/PxPay/getBindingInfo.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject response = new JSONObject(connection.getResponseData());
            if (response.getInt("Api_ret") == 1) {
                // optString turns a JSON null into the text "null".
                return response.optString("bindingToken", "null");
            }
            return "null";
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskCompleted(result);
    }
}
