/*
 * Form-posts the app id, OS type, phone and the trip origin's coordinates, then wraps the reply's
 * "data" object in OffCarAudio on the worker thread. A reply without "data" is treated as no
 * audio. onPostExecute hands the result, or null, to the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.OffCarAudio;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Loads the audio played when getting off the car, chosen for the trip's origin (lat, lng). The
 * listener gets it, or null when there is none or the call or parsing fails.
 */
public class GetOffCarAudio extends AsyncTask<GetOffCarAudio.Request, Void, OffCarAudio> {
    private TaxiApp app;
    private OnTaskCompleted<OffCarAudio> listener;

    public GetOffCarAudio(TaxiApp app, OnTaskCompleted<OffCarAudio> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected OffCarAudio doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            // Capacity 5 matches the five fields put below.
            HashMap<String, String> postParams = new HashMap<>(5);
            postParams.put("appId", app.getString(R.string.appTypeNew));
            postParams.put("mobileType", "android");
            postParams.put("phone", app.getPhone());
            // The coordinates are strings and are sent as given, with no range or format check.
            postParams.put("lat", request.lat);
            postParams.put("lng", request.lng);

            connection.setUrl("https://ad.adsite.example/picad/queryoffcaraudio");
            connection.post(postParams);

            // optJSONObject returns null when "data" is missing or not an object, and the check
            // below turns that into a null result without logging. Only a body that isn't JSON
            // reaches the catch.
            JSONObject data = new JSONObject(connection.getResponseData()).optJSONObject("data");
            if (data != null) {
                return new OffCarAudio(data);
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(OffCarAudio result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Inner class, built as task.new Request(lat, lng).
     */
    public class Request {
        private String lat;
        private String lng;

        public Request(String lat, String lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }
}
