/*
 * Asks a server which flags are busy around one map position and returns them as a list of
 * strings. doInBackground posts the position and the app's phone as a JSON form field. It reads
 * the first packet of the response array "pkt_json" and collects the "flag" of each "rt_dphbusy"
 * entry whose "val" is Y in either case. An empty list means the call worked and nothing is busy,
 * while null means the request or parsing failed. onPostExecute passes either one to the listener
 * on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChkLatLngBusy extends AsyncTask<LatLng, Void, ArrayList<String>> {
    public TaxiApp app;
    public OnTaskCompleted<ArrayList<String>> listener;

    public ChkLatLngBusy(TaxiApp app, OnTaskCompleted<ArrayList<String>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public ArrayList<String> doInBackground(LatLng... params) {
        try {
            HttpConnection connection = new HttpConnection();
            String uri = "https://redirapi.cab-company.example/bzyApi/cgi/get.do//blkBzyGet";
            LatLng latLng = params[0];

            JSONObject objRequest = new JSONObject();
            // Longitude goes in gpsx and latitude in gpsy, both as decimal strings; for example,
            // LatLng(25.03, 121.56) sends gpsx "121.56" and gpsy "25.03".
            objRequest.put("gpsx", String.valueOf(latLng.longitude));
            objRequest.put("gpsy", String.valueOf(latLng.latitude));
            objRequest.put("mid", app.getPhone());
            objRequest.put("role", "app");
            HashMap<String, String> reqParams = new HashMap<>(1);
            reqParams.put("json", objRequest.toString());
            connection.setUrl(uri);
            // The response code is not checked here; a body that is not JSON makes the parse below
            // throw, which gives a null result.
            connection.post(reqParams);

            ArrayList<String> busyList = new ArrayList<>();
            JSONObject objResponse = new JSONObject(connection.getResponseData());
            // getJSONArray throws when pkt_json is missing; for an empty array, optJSONObject(0)
            // returns null, so the next line throws a NullPointerException, which the catch turns
            // into null.
            JSONArray pktList = objResponse.getJSONArray("pkt_json");
            JSONObject pkt = pktList.optJSONObject(0);
            JSONArray busyArr = pkt.optJSONArray("rt_dphbusy");
            if (busyArr != null && busyArr.length() > 0) {
                for (int i = 0; i < busyArr.length(); i++) {
                    JSONObject obj = busyArr.getJSONObject(i);
                    // Upper-casing makes "y" and "Y" both count; a missing val or flag throws and
                    // discards the whole list.
                    String val = obj.getString("val").toUpperCase();
                    if ("Y".equals(val)) {
                        String flag = obj.getString("flag");
                        busyList.add(flag);
                    }
                }
            }
            // Flags keep the server's order, and duplicates are kept.
            return busyList;
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    public void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
