/*
 * Requests a driving route through the given points from either the Google Directions API or the
 * HERE routing API and returns it as a DirectionBean. The constructor picks the provider and keeps
 * HERE when null is passed. Keys and app credentials come from the app's MapApiSetting.
 * doInBackground builds the query, sends it and parses the first route. It returns null on any
 * exception, or, for HERE, when the reply holds no route. onCancelled sets a flag that stops
 * onPostExecute from calling the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.data.MapApiSetting;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.util.Locale;

import org.json.JSONObject;

public class GetDirection extends AsyncTask<LatLng, Void, DirectionBean> {

    private OnTaskCompleted<DirectionBean> listener;
    private TaxiApp app;
    private MapApiType type = MapApiType.here;
    /**
     * Set by onCancelled and read by onPostExecute, both on the main thread, so a cancelled task
     * never reports a result.
     */
    private boolean isCanceled;

    public GetDirection(TaxiApp app, OnTaskCompleted<DirectionBean> listener, MapApiType type) {
        super();
        this.app = app;
        this.listener = listener;
        if(type != null) this.type = type;
    }

    @Override
    protected DirectionBean doInBackground(LatLng... params) {
        HttpConnection urlConnection = new HttpConnection();

        try {
            MapApiSetting setting = app.getMapApiSetting();
            switch (type) {
                case google:
                    Uri.Builder builder = Uri.parse("https://maps.googleapis.com/maps/api/directions/json").buildUpon();
                    StringBuilder waypoints = new StringBuilder();
                    // The first point becomes origin, the last becomes destination, and any in
                    // between are joined as waypoints. For example, points A, B, C give origin=A,
                    // waypoints=B, destination=C, while A, B sends no waypoints parameter.
                    for (int i = 0; i < params.length; i++) {
                        LatLng latLng = params[i];
                        if (i == 0) {
                            // Coordinates are formatted with six decimals, e.g. a latitude of
                            // 25.0339639 becomes 25.033964.
                            builder.appendQueryParameter("origin", String.format(Locale.TAIWAN, "%.6f,%.6f", latLng.latitude, latLng.longitude));
                        } else if (i == params.length - 1) {
                            builder.appendQueryParameter("destination", String.format(Locale.TAIWAN, "%.6f,%.6f", latLng.latitude, latLng.longitude));
                        } else {
                            waypoints.append(String.format(Locale.TAIWAN, "%.6f,%.6f|", latLng.latitude, latLng.longitude));
                        }
                    }
                    // drop the trailing separator
                    if (waypoints.length() > 0)
                        builder.appendQueryParameter("waypoints", waypoints.substring(0, waypoints.length() - 1));
                    builder.appendQueryParameter("mode", "driving");
                    builder.appendQueryParameter("sensor", "false");
                    builder.appendQueryParameter("language", "zh_tw");
                    builder.appendQueryParameter("alternatives", "false");
                    builder.appendQueryParameter("key", setting.getGoogleApiKey());
                    urlConnection.setUrl(builder.toString());
                    urlConnection.send();
                    JSONObject jsonGoogleObject = new JSONObject(urlConnection.getResponseData());
                    // An empty or missing routes array makes getJSONArray or getJSONObject(0)
                    // throw, so the catch below returns null.
                    return DirectionBean.initByGoogleApi(jsonGoogleObject.getJSONArray("routes").getJSONObject(0));
                // Every type other than google, including the field's initial value, goes to HERE.
                default:
                    Uri.Builder hereBuilder = Uri.parse("https://route.api.here.com/routing/7.2/calculateroute.json").buildUpon();
                    hereBuilder.appendQueryParameter("app_id", setting.getHearApiAppId());
                    hereBuilder.appendQueryParameter("app_code", setting.getHearApiAppCode());
                    for (int i = 0; i < params.length; i++) {
                        LatLng latLng = params[i];
                        // HERE numbers the points waypoint0, waypoint1 and so on in call order,
                        // each prefixed with geo!, e.g. waypoint0=geo!25.033964,121.564468.
                        hereBuilder.appendQueryParameter(String.format(Locale.TAIWAN, "waypoint%d", i), String.format(Locale.TAIWAN, "geo!%.6f,%.6f", latLng.latitude, latLng.longitude));
                    }
                    hereBuilder.appendQueryParameter("mode", "fastest;car;traffic:disabled");
                    hereBuilder.appendQueryParameter("routeattributes", "waypoints,summary,shape,boundingBox,-legs");
                    urlConnection.setUrl(hereBuilder.toString());
                    urlConnection.send();
                    JSONObject jsonHereObject = new JSONObject(urlConnection.getResponseData());
                    JSONObject jsonRouteObject = null;
                    // The opt getters return null instead of throwing, so a reply without response
                    // or route yields null rather than reaching the catch.
                    JSONObject responseObject = jsonHereObject.optJSONObject("response");
                    if(responseObject != null && responseObject.optJSONArray("route") != null) {
                        jsonRouteObject = responseObject.optJSONArray("route").optJSONObject(0);
                    }
                    return (jsonRouteObject != null) ? DirectionBean.initByHereApi(jsonRouteObject) : null;
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
			return null;
		}
    }

    @Override
    protected void onPostExecute(DirectionBean directionBean) {
        if(isCanceled)return;
        super.onPostExecute(directionBean);
        try {
            // If the listener throws, it is called again with null; an exception from that second
            // call propagates.
            listener.onTaskCompleted(directionBean);
        } catch (Exception e) {
            listener.onTaskCompleted(null);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCanceled = true;
    }
}
