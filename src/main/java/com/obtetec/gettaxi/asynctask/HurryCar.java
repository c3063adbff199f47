/*
 * Sends a message about one dispatch work to the server and returns the server's reply, adding the
 * user's current position when one is known. args[0] is the work id and args[1] the message. The
 * JSON request goes out as the json form field of a POST. onPostExecute passes the reply string,
 * or null on any failure, to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.LocationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class HurryCar extends BaseAsyncTask<String, Void, String> {
    private OnTaskCompleted<String> listener;
    private TaxiApp app;

    public HurryCar(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        HttpConnection connection;

        String workId;
        LatLng location;
        String msg;
        HashMap<String, String> params;

        try {
            workId = args[0];
            location = LocationUtil.getCurrentLatLng(app);

            // args must hold at least two elements; a shorter array throws and the result is null.
            msg = args[1];

            JSONObject json = new JSONObject();
            json.put("work_id", workId);
            json.put("test_api", app.getMemberProfile().getTestApi());
            json.put("msg", msg);

            // Without a location fix, the coordinate and timestamp fields are left out entirely.
            // With one, x carries the longitude and y the latitude, each with six decimals: a
            // longitude of 121.5 is sent as "121.500000".
            if (location != null) {
                json.put("user_x", String.format(Locale.TAIWAN, "%.06f", location.longitude));
                json.put("user_y", String.format(Locale.TAIWAN, "%.06f", location.latitude));
                // The timestamp is the device's current time in its default time zone, to the
                // second.
                json.put("user_gps_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN)
                        .format(new Date(System.currentTimeMillis())));
            }

            params = new HashMap<>();
            params.put("json", json.toString());
            connection = new HttpConnection();

            connection.setUrl("https://ccwid.dispatch.example/ccapp/cgi/get.do/widMsg2Drv");
            connection.post(params);

            // Parsing and then re-serializing the reply means a reply that is not a JSON object
            // throws, so the listener gets null instead of the raw text.
            return new JSONObject(connection.getResponseData()).toString();

        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (listener != null) {
            listener.onTaskCompleted(s);
        }
    }
}
