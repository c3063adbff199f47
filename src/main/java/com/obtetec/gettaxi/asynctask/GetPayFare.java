/*
 * Asks the payment service for the fare of one trip key and hands the fare string to the listener.
 * The key, OS type, app id and member phone go into a JSON body sent as a "json" form field using
 * the short-timeout post. An "OK" status returns fareamt, or "" if that key is missing. Any other
 * status or a failure returns null.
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

public class GetPayFare extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public GetPayFare(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {

        HttpConnection http = new HttpConnection();
        // The URL is set before the try so it is in place even if building the body fails.
        http.setUrl("https://payxap.service.example/payXepApi/cgi/get.do/payGetFare");
        HashMap<String, String> map = new HashMap<>(1);
        String akey = args[0];

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("akey", akey);
            jsonBody.put("os_type", "android");
            jsonBody.put("appid", app.getString(R.string.appTypeNew));
            jsonBody.put("memid", app.getPhone());

            map.put("json", jsonBody.toString());

            http.postTimeOutShort(map);

            JSONObject respBody = new JSONObject(http.getResponseData());

            if ("OK".equals(respBody.optString("status")))
                return respBody.optString("fareamt");

        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The listener must be non-null. If it throws, it is called again with "" rather than
        // null.
        try {
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            listener.onTaskCompleted("");
        }
    }
}
