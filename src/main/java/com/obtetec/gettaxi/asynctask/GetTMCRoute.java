/*
 * Builds a driving-route request from the LatLng points passed to execute, runs it on the worker
 * thread, and turns the first entry of the reply's routes array into a DirectionBean.
 * onPostExecute then hands that bean to the listener on the main thread. Any exception, from
 * formatting through parsing, is logged with the request URL and raw reply, and the listener gets
 * null.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Routes through the given points (at least two, in order) on the fleet's own routing server,
 * which answers with GeoJSON geometry. The listener gets the first route, or null when the call
 * or parsing fails.
 */
public class GetTMCRoute extends AsyncTask<LatLng, Void, DirectionBean> {
    private TaxiApp app;
    private OnTaskCompleted<DirectionBean> listener;

    public GetTMCRoute(TaxiApp app, OnTaskCompleted<DirectionBean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected DirectionBean doInBackground(LatLng... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Points are "lng,lat" joined by ';', e.g. "121.564468,25.033964;121.5,25.04".
            StringBuilder points = new StringBuilder();
            // A separator goes only before the second and later points, so one point gives a
            // single pair and no params give an empty path segment after "driving/".
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    points.append(';');
                // Longitude comes before latitude, rounded to six decimals, e.g. 25.0339641
                // becomes 25.033964. The fixed locale keeps '.' as the decimal mark, so ',' only
                // splits the pair.
                points.append(String.format(Locale.TAIWAN, "%.6f,%.6f", params[i].longitude, params[i].latitude));
            }
            // The joined points sit in the URL path, not in a query parameter.
            Uri.Builder builder = Uri.parse("https://maps.service.example/route/v1/driving/" + points).buildUpon();
            // Asks for the whole route geometry in GeoJSON form rather than a simplified one.
            builder.appendQueryParameter("overview", "full");
            builder.appendQueryParameter("geometries", "geojson");
            connection.setUrl(builder.toString());
            connection.send();

            JSONObject json = new JSONObject(connection.getResponseData());
            // A missing "routes" key or an empty array throws here, so the task returns null
            // instead of a partial bean.
            return DirectionBean.initByTMCApi(json.getJSONArray("routes").getJSONObject(0));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(DirectionBean result) {
        super.onPostExecute(result);
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
