/*
 * Pays a fare with a stored card token through a 3-D verification step. The caller's arguments and
 * the member phone are packed into JSON together with the first six card digits and a Base64
 * script string. The JSON is posted to the test or live endpoint, chosen by a resource flag, and
 * the raw reply goes to the listener. Failures inside the try are recorded and give "".
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.util.HashMap;

import org.json.JSONObject;

public class DoCardTrans3dCheck extends AsyncTask<String, Void, String> {
    TaxiApp app;
    OnTaskCompleted<String> listener;

    public DoCardTrans3dCheck(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String responseData = "";
        String clientType;
        // Read before the try, so params needs at least seven entries and params[6] at least six
        // characters. Otherwise the exception escapes doInBackground instead of yielding "".
        String ptn6 = params[6].substring(0, 6);
        try {
            String purchAmt = params[0];
            String payId = params[1];
            String ecId = params[2];
            String cardKey = params[3];
            String cardToken = params[4];
            // Only the exact string "1" turns Redeem on; "true" or "" leaves it false.
            boolean isPassVerify = "1".equals(params[5]);

            HashMap<String, String> httpParams = new HashMap<>();
            JSONObject json = new JSONObject();
            json.put("Memid", app.getPhone());
            // The amount must be an integer string: "120" is sent as the number 120, while "120.5"
            // throws and the result is "".
            json.put("PurchAmt", Integer.valueOf(purchAmt));
            json.put("Pay_id", payId);
            json.put("Ec_id", ecId);
            json.put("CardKey", cardKey);
            json.put("CardToken", cardToken);
            json.put("Redeem", isPassVerify);
            // Any app type other than "173" is sent as "178".
            if ("173".equals(app.getString(R.string.appTypeNew))) {
                clientType = "173";
            } else {
                clientType = "178";
            }
            json.put("Ec_type", clientType);
            json.put("Card_no6", ptn6);
            json.put("ClientData", Base64.encodeToString("javascript:window.param.mpay3dCheckReturn(\\'[#$1]\\')".getBytes(), Base64.NO_WRAP));
            httpParams.put("json", json.toString());

            String url;
            if ("1".equals(app.getString(R.string.tappay_test))) {
                url = "https://ap.dispatch.example:40069/DirectPay.test/paytoken3dV2.php";
            } else {
                url = "https://payapi.dispatch.example/DirectPay/paytoken3dV2.php";
            }
            HttpsURLConnection_POST postHttp = new HttpsURLConnection_POST(app, url, httpParams);
            postHttp.setTimeout(30000);
            responseData = postHttp.sendHttpURLConnectionPOST();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return responseData;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
