/*
 * Fetches the recorded GPS track for one dispatch id and returns it as map points in order. The id
 * goes into a wrapper JSON sent as the "json" query parameter. An "OK" reply has the first
 * pkt_json entry's rt_gpslist converted into LatLng points. Any other status, or a request or
 * parse failure, gives null, which the listener also receives.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPath extends AsyncTask<String, Void, ArrayList<LatLng>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<LatLng>> listener;

    public GetPath(TaxiApp app, OnTaskCompleted<ArrayList<LatLng>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(String... args) {

        HttpConnection http = new HttpConnection();

        try {
            // Only the first argument is read, and it must be present.
            String wid = args[0];

            JSONObject jsonWrapper = new JSONObject();
            jsonWrapper.put("dphwid", wid);
            jsonWrapper.put("target", "app_pkd1");
            jsonWrapper.put("token", "sp_trk_get_mid_gpsxy_bywid_s");
            jsonWrapper.put("version", "");
            jsonWrapper.put("payload", "");

            Uri.Builder builder = Uri.parse("https://wccws.service.example/api.20160107/index.py/redir").buildUpon();
            builder.appendQueryParameter("json", jsonWrapper.toString());

            http.setUrl(builder.toString());
            http.send();

            JSONObject respBody = new JSONObject(http.getResponseData());

            if ("OK".equals(respBody.getString("status"))) {
                // Only the first packet is read, so an empty pkt_json array throws and ends in
                // null.
                JSONArray data = respBody.getJSONArray("pkt_json").getJSONObject(0).getJSONArray("rt_gpslist");

                int size = data.length();

                // The list is sized to the point count so adding points never grows it.
                ArrayList<LatLng> path = new ArrayList<LatLng>(size);

                for (int i = 0; i < size; i++) {
                    JSONArray gps = data.getJSONArray(i);

                    // each point is [longitude, latitude]
                    path.add(new LatLng(gps.getDouble(1), gps.getDouble(0)));
                }

                return path;
            }

        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> result) {
        super.onPostExecute(result);

        if (listener != null)
            listener.onTaskCompleted(result);
    }
}
