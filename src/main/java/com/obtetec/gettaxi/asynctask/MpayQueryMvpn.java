/*
 * Sends a QR id and its encode value, with the member phone and app version, to a payment gateway
 * redirect endpoint and hands the raw reply text to the listener on the UI thread. The request is
 * packed as JSON into the URL's json query parameter. Any failure is logged to Crashlytics and
 * yields an empty string.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MpayQueryMvpn extends AsyncTask<String, Void, String> {
    TaxiApp app;

    OnTaskCompleted listener;

    public MpayQueryMvpn(TaxiApp app, OnTaskCompleted listener){

        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        String str = "";

        try {

            // create json directly
            JSONObject json = new JSONObject();

            // params[0] is the encode value and params[1] the qrid; passing fewer than two throws,
            // which is caught and gives an empty reply.
            String encode = params[0];
            String qrid = params[1];

            json.put("target", "pay_sgw");
            json.put("mid", app.getPhone());
            json.put("token", "sp_mem_app_get_qrid2pin12_s_mirror");
            json.put("version", app.getVersionCode());
            json.put("encode", encode);
            json.put("payload", "");
            json.put("qrid", qrid);

            String url = "https://wccws.fleet.example/redir/get.do/redir?json=" + URLEncoder.encode(json.toString(),"UTF-8");

            HttpURLConnection_POST httpClient = new HttpURLConnection_POST(app, url, null);
            httpClient.setTimeout(30000);
            str = httpClient.sendHttpURLConnectionPOST();
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("Phone=" + app.getPhone() +
                    " GetEcId ErrInfo1=" + ex.getMessage());
        }

        return str;
    }

    @Override
    protected void onPostExecute(String s) {
        try{
            // If the listener itself throws, it is called a second time with an empty string.
            listener.onTaskCompleted(s);
        }
        catch (Exception e){
            e.printStackTrace();
            listener.onTaskCompleted("");
        }
    }
}
