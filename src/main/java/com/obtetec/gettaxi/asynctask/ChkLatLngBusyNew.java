/*
 * The point's coordinates are wrapped as a JSON string inside a single form field named json. The
 * reply is then scanned for busy entries, and the flag of each one whose val is Y is collected.
 * The resulting list reaches the listener through onPostExecute on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busy check of the newer busy version (not V0): returns the flags of the busy entries near a
 * point. The list is empty when none are busy and null on any failure.
 */
public class ChkLatLngBusyNew extends AsyncTask<LatLng, Void, ArrayList<String>> {
    private OnTaskCompleted<ArrayList<String>> listener;

    public ChkLatLngBusyNew(OnTaskCompleted<ArrayList<String>> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(LatLng... params) {
        HttpConnection connection = new HttpConnection();
        try {
            LatLng latLng = params[0];

            JSONObject objRequest = new JSONObject();
            // gpsx carries the longitude and gpsy the latitude, both as decimal text. Swapping
            // them would query a different place.
            objRequest.put("gpsx", String.valueOf(latLng.longitude));
            objRequest.put("gpsy", String.valueOf(latLng.latitude));
            objRequest.put("role", "app");
            HashMap<String, String> reqParams = new HashMap<>(1);
            reqParams.put("json", objRequest.toString());
            connection.setUrl("https://redirapi.cab-company.example/bzyApi/cgi/get.do/blkBzyGetNew");
            connection.post(reqParams);

            ArrayList<String> busyList = new ArrayList<>();
            JSONObject objResponse = new JSONObject(connection.getResponseData());
            // Only the first pkt_json element is read. A missing or empty pkt_json throws and
            // makes the result null, while a missing rt_dphbusy gives an empty list.
            JSONArray busyArr = objResponse.getJSONArray("pkt_json").getJSONObject(0).optJSONArray("rt_dphbusy");
            if (busyArr != null) {
                for (int i = 0; i < busyArr.length(); i++) {
                    JSONObject obj = busyArr.getJSONObject(i);
                    // val is upper-cased before the comparison, so "y" counts as well. For
                    // example, entries {flag A, val y} and {flag B, val N} give [A]. A missing val
                    // or flag throws, and then the whole result becomes null.
                    if ("Y".equals(obj.getString("val").toUpperCase())) {
                        busyList.add(obj.getString("flag"));
                    }
                }
            }
            return busyList;
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // null is reached only after an exception, which keeps it distinct from an empty list
        // meaning no busy entries.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
