/*
 * Asks a lamp-color service for the color tied to a work id and a position. Coordinates come from
 * the caller's LatLng or else from the device's current location. The request is posted as a JSON
 * body. The reply's "color" is wrapped in LampColor and passed to the listener, or null on
 * failure.
 */
package com.obtetec.gettaxi.asynctask;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.LocationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 用經緯度與車編拿燈號
 */
public class GetLampColor extends AsyncTask<GetLampColor.Request, Void, GetLampColor.LampColor> {
    private TaxiApp app;
    private OnTaskCompleted<LampColor> listener;

    /**
     * The raw OnTaskCompleted is stored in the typed field unchecked. The listener must accept a
     * LampColor.
     */
    public GetLampColor(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected LampColor doInBackground(Request... param) {
        HttpConnection connection = new HttpConnection();

        try {
            Request request = param[0];

            // This location is used for coordinates only when the request has no LatLng. It is
            // always used for the fix time.
            Location currentLocation = LocationUtil.getCurrentLocation(app);

            // DateFormat
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            // Request
            JSONObject jo = new JSONObject();
            jo.put("work_id", request.workId);
            // A LatLng value goes in as a double. The fallback is a string with six decimals, so
            // 121.5 becomes "121.500000". If both the LatLng and the location are null, the
            // exception is caught and the task returns null.
            jo.put("user_x", request.latLng != null ? request.latLng.longitude : String.format(Locale.TAIWAN, "%.6f", currentLocation.getLongitude()));
            jo.put("user_y", request.latLng != null ? request.latLng.latitude : String.format(Locale.TAIWAN, "%.6f", currentLocation.getLatitude()));
            // The fix time is sent as "yyyy-MM-dd HH:mm:ss". It is an empty string when no
            // location is known.
            jo.put("user_gps_dt", currentLocation != null ? sdf.format(new Date(currentLocation.getTime())) : "");
            jo.put("radius", "");

            connection.setUrl("https://lamp.example/ccapp/cgi/get.do/widLampColorGet");
            connection.post(jo.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Response
            JSONObject responseObj = new JSONObject(connection.getResponseData());

            // LampColor
            LampColor lampColor = new LampColor(responseObj);

            return lampColor;
        } catch (Exception e) {
            // The URL and raw reply are logged with the exception to help trace a bad response.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());

            return null;
        }
    }

    @Override
    protected void onPostExecute(LampColor lampColor) {
        super.onPostExecute(lampColor);
        if (listener != null) {
            listener.onTaskCompleted(lampColor);
        }
    }

    /**
     * This is an inner, non-static class, so it is built through a task instance, as in task.new
     * Request(id, latLng).
     */
    public class Request {
        private String workId;
        private LatLng latLng;

        public Request(String workId, LatLng latLng) {
            this.workId = workId;
            this.latLng = latLng;
        }
    }

    public class LampColor {
        private String color;

        public LampColor() {
            this.color = "";
        }

        public LampColor(JSONObject jo) {
            this();
            // A missing "color" leaves the empty default. Callers get "" rather than null.
            this.color = jo.optString("color", "");
        }

        public String getColor() {
            return color;
        }
    }

}
