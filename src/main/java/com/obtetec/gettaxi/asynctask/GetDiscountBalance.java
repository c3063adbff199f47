/*
 * Posts a JSON body naming the app's phone as a customer-phone user to the wallet balance
 * endpoint, and wraps an "Ok" reply in PrePayBalanceP2. The request runs on the worker thread, and
 * the listener is called from onPostExecute on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Queries the discount (not discount-ticket) balance of the app's phone number; any string
 * arguments are ignored. The listener gets null on any exception or non-"Ok" status.
 */
public class GetDiscountBalance extends AsyncTask<String, Void, PrePayBalanceP2> {
    /**
     * A fixed endpoint; the request goes out by POST, so nothing is appended to it.
     */
    private final String API_URI =
            "https://wallet.example/api/v1.1/discount-amount/balance";

    /**
     * Public and mutable, and read only in onPostExecute, so replacing it before the task finishes
     * changes who gets the result.
     */
    public OnTaskCompleted<PrePayBalanceP2> listener;
    public TaxiApp app;

    public GetDiscountBalance(TaxiApp app, OnTaskCompleted<PrePayBalanceP2> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public PrePayBalanceP2 doInBackground(String... strings) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("User", app.getPhone());
            json.put("UserType", "customer-phone");

            connection.setUrl(API_URI);
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());
            // optString gives "" for a missing Status, so that case falls through to null, like
            // any status other than exactly "Ok" (case-sensitive). The HTTP status code is not
            // checked; only the body decides.
            if (response.optString("Status").equals("Ok")) {
                return new PrePayBalanceP2(response);
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    public void onPostExecute(PrePayBalanceP2 result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
