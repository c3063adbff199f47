/*
 * Looks up places near one map coordinate and passes the parsed list to the listener. It builds a
 * GET query with the location, a radius of 500 and a limit of 5 results. It then turns the reply's
 * "Results" array into NearbyResult objects. Any request or parse failure yields null.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNearby extends AsyncTask<LatLng, Void, ArrayList<NearbyResult>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<NearbyResult>> listener;

    public GetNearby(TaxiApp app, OnTaskCompleted<ArrayList<NearbyResult>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<NearbyResult> doInBackground(LatLng... latLng) {

        HttpConnection http = new HttpConnection();

        try {
            // Only the first coordinate is used.
            LatLng location = latLng[0];

            Uri.Builder builder = Uri.parse("https://maps.service.example/api/place/v3.0/nearby").buildUpon();
            // A fixed locale keeps the decimal separator a dot, so 25.033, 121.5654 becomes
            // "25.033000,121.565400" whatever the device language.
            builder.appendQueryParameter("Location", String.format(Locale.TAIWAN, "%.6f,%.6f", location.latitude, location.longitude));
            builder.appendQueryParameter("Radius", "500");
            builder.appendQueryParameter("Size", "5");

            http.setUrl(builder.toString());

            http.send();

            JSONObject oJson = new JSONObject(http.getResponseData());
            JSONArray oArray = oJson.getJSONArray("Results");

            return NearbyResult.initByJsonArray(oArray);

        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<NearbyResult> result) {
        super.onPostExecute(result);

        // The listener must be non-null. If it throws, the error is logged and it is called a
        // second time with null, so it must cope with null.
        try {
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            CrashUtil.logException(e);
            listener.onTaskCompleted(null);
        }
    }
}
