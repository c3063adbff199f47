/*
 * Starts binding a card through a 3-D verification flow. From a prime and a card type it builds a
 * JSON of member details, posts it to the test or live bind endpoint, and returns the raw response
 * text. Failures are recorded to Crashlytics and leave the result as "".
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

public class DoCard3dCheckBind extends AsyncTask<String, Void, String> {

    private TaxiApp app;

    private OnTaskCompleted listener;

    public DoCard3dCheckBind(TaxiApp app, OnTaskCompleted listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects params as prime then card type; fewer than two throws before the try.
        String prime = params[0];
        String cardType = params[1];
        String responseData = "";
        try {
            HashMap<String, String> httpParams = new HashMap<>();
            JSONObject json = new JSONObject();
            json.put("Memid", app.getPhone());
            // Family name and given name are joined with no separator.
            json.put("Name", app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName());
            json.put("Email", app.getMemberProfile().getMail());
            json.put("Prime", prime);
            // The script string is Base64 encoded with NO_WRAP, so the encoded text has no line
            // breaks inside the JSON value.
            json.put("ClientData", Base64.encodeToString("javascript:window.param.card3dCheckReturn(\\'[#$1]\\')".getBytes(), Base64.NO_WRAP));
            json.put("CardType", cardType);
            httpParams.put("json", json.toString());
            String url;
            // Only a resource value of exactly "1" selects the test endpoint; any other value uses
            // the live one.
            if ("1".equals(app.getString(R.string.tappay_test))) {
                url = "https://ap.dispatch.example:40069/DirectPay.test/BindCard3D.php";
            } else {
                url = "https://payapi.dispatch.example/DirectPay/BindCard3D.php";
            }
            HttpsURLConnection_POST postHttp = new HttpsURLConnection_POST(app, url, httpParams);
            postHttp.setTimeout(30000);
            responseData = postHttp.sendHttpURLConnectionPOST();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Returns "" rather than null on failure, so the listener must treat an empty string as an
        // error.
        return responseData;
    }

    @Override
    protected void onPostExecute(String result) {

        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
