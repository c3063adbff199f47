/*
 * Looks up an image URL. doInBackground takes an id and a picture type, sends them as a JSON query
 * parameter, and reads "picUrl" from the JSON reply. Any failure is logged and gives null.
 * onPostExecute passes the result to the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetDriverImg extends AsyncTask<String, Void, String> {
    public static final String TYPE_DRIVER = "drv";
    public static final String TYPE_CAR = "car1";
    public static final String TYPE_LICENSE = "license";
    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public GetDriverImg(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... param) {
        HttpConnection connection = new HttpConnection();

        try {
            // Two parameters are required. With fewer, the task throws inside the try and returns
            // null.
            String deliveryId = param[0];
            String pictureType = param[1];

            //Request
            JSONObject joRequest = new JSONObject();
            // The first four characters of the id become appType, so "ABCD1234" gives "ABCD". An
            // id shorter than four characters throws and ends in null.
            joRequest.put("appType", deliveryId.substring(0, 4));
            joRequest.put("mobileId", deliveryId);
            joRequest.put("type", pictureType);

            //Uri
            Uri.Builder uriBuilder = Uri.parse("https://service-a.example:40064/taxi/querydeldriverimg").buildUpon();

            // Uri.Builder percent-encodes the whole JSON text as one "json" value.
            uriBuilder.appendQueryParameter("json", joRequest.toString());

            String url = uriBuilder.toString();

            connection.setUrl(url);

            connection.send();

            JSONObject joResponse = new JSONObject(connection.getResponseData());

            return joResponse.getString("picUrl");
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String strResponse) {
        super.onPostExecute(strResponse);

        if (listener == null) {
            return;
        }

        try {
            // If the listener throws, it is called a second time with null.
            listener.onTaskCompleted(strResponse);
        } catch (Exception e) {
            listener.onTaskCompleted(null);
        }
    }

}
