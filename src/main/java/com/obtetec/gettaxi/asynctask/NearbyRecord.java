/*
 * Reports a location and the places found near it to a maps record endpoint as JSON.
 * doInBackground reads latitude, longitude, a places search reply and a map type from params. It
 * reshapes each entry of the reply's "results" array through toVicinites and typesArrayToString,
 * then posts the whole object. The server reply is not read, and errors are only logged.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyRecord extends AsyncTask<String, Void, Void> {

    private TaxiApp app;
    private OnTaskCompleted listener;

    public NearbyRecord(TaxiApp app, OnTaskCompleted listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {

        HttpConnection httpConnection = new HttpConnection();

        try{
            // params must be lat, lng, the search reply JSON text and the map type, in that order;
            // a non-numeric coordinate, a missing "results" array or fewer than four params
            // throws, and then nothing is posted.
            double lat = Double.parseDouble(params[0]);
            double lng = Double.parseDouble(params[1]);
            JSONArray jsonArray = new JSONObject(params[2]).getJSONArray("results");
            String mapType = params[3];

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("GeometryLoactionLat", lat);
            jsonObject.put("GeometryLoactionLng", lng);
            jsonObject.put("Os", "Android");
            jsonObject.put("App", app.getString(R.string.appTypeNew));
            jsonObject.put("MapTypes", mapType);
            jsonObject.put("Vicinities", toVicinites(jsonArray));

            String url = "https://maps.fleet.example/api/v1.0/nearbyrecord";
            httpConnection.setUrl(url);
            httpConnection.post(jsonObject.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e){
            CrashUtil.logException(e);
        }

        return null;
    }

    /**
     * Maps each result to an object with FriendlyName from name, FormattedAddress from vicinity,
     * lat and lng from geometry.location, and the joined types. Each of these fields is read with
     * a throwing getter, so one result lacking any of them aborts the whole report. An empty
     * results array gives an empty array.
     */
    private JSONArray toVicinites(JSONArray jsonArray) throws JSONException {

        JSONArray vicinites = new JSONArray();

        for(int i=0; i<jsonArray.length(); i++){

            JSONObject data = jsonArray.getJSONObject(i);

            JSONObject vicinity = new JSONObject();
            vicinity.put("FriendlyName", data.getString("name"));
            vicinity.put("FormattedAddress", data.getString("vicinity"));
            vicinity.put("GeometryLoactionLat",
                    data.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
            vicinity.put("GeometryLoactionLng",
                    data.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
            vicinity.put("AddressTypes",
                    typesArrayToString(data.getJSONArray("types")));

            vicinites.put(vicinity);
        }

        return vicinites;
    }

    /**
     * Joins the entries with commas and no spaces, e.g. ["cafe","food"] becomes "cafe,food"; an
     * empty array gives "".
     */
    private String typesArrayToString(JSONArray jsonArray) throws JSONException {
        StringBuilder typesBuilder = new StringBuilder();

        for(int i=0; i<jsonArray.length(); i++){
            if(i != 0){
                typesBuilder.append(",");
            }
            typesBuilder.append(jsonArray.getString(i));
        }

        return typesBuilder.toString();
    }
}
