/*
 * Sends a wallet payment token for a fare to the payment API and returns the raw reply text, or
 * null if anything fails. The request combines the member phone, name and email from the app
 * profile with the caller's Mid, amount, ids and token. Fixed values are added for Ec_type,
 * OrderDesc and NotifyFlag.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class DoGooglePay extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public DoGooglePay(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            String clientType;
            String mid = params[0];
            // params are 0 Mid, 1 amount as an integer string, 2 Pay_id, 3 Ec_id and 4 token. A
            // non-integer amount goes to the catch and yields null.
            int purchAmt = Integer.parseInt(params[1]);
            String payId = params[2];
            String ecId = params[3];
            String googlePayToken = params[4];
            HashMap<String, String> httpParams = new HashMap<>(1);
            JSONObject request = new JSONObject();
            request.put("Memid", app.getPhone());
            // An empty joined name is sent as the text "empty" rather than an empty string, and
            // the next line applies the same fallback to email.
            request.put("Name", !"".equals(app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName()) ? app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName() : "empty");
            request.put("Email", !"".equals(app.getMemberProfile().getMail()) ? app.getMemberProfile().getMail() : "empty");
            request.put("Mid", mid);
            request.put("PurchAmt", purchAmt);
            request.put("Pay_id", payId);
            request.put("Ec_id", ecId);
            request.put("Ec_type", "001");
            request.put("OrderDesc", "車資");
            request.put("Prime", googlePayToken);
            request.put("NotifyFlag", "1");
            // Any app type other than "173" becomes "178".
            if ("173".equals(app.getString(R.string.appTypeNew))) {
                clientType = "173";
            } else {
                clientType = "178";
            }
            request.put("Client_type", clientType);
            httpParams.put("json", request.toString());

            // This task posts only to the live endpoint; there is no test switch here.
            httpConnection.setUrl("https://payapi.dispatch.example/DirectPay/payprime_apgp.php");
            httpConnection.send(httpParams);

            String respData = httpConnection.getResponseData();
            return respData;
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
                // A listener that throws is called again with null, so it must handle null and may
                // run twice.
                listener.onTaskCompleted(null);
            }
        }
    }
}
