/*
 * Uploads a geocoding result to the maps record service. uploadGeocoding extracts a place name,
 * the formatted address, coordinates and the type list from a Google-style geocode JSON object. It
 * then starts a GeocodingRecord task on its own single-thread executor. doInBackground sends those
 * six values as a form map; the reply is ignored and errors are logged.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodingRecord extends AsyncTask<String, Void, Void> {
    private TaxiApp app;
    private OnTaskCompleted listener;

    public GeocodingRecord(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();;
        try {
            String friendlyName = params[0];
            String formattedAddress = params[1];
            String geometryLoactionLat = params[2];
            String geometryLoactionLng = params[3];
            String addressTypes = params[4];
            String mapTypes = params[5];

            HashMap<String, String> req = new HashMap<>(8);
            // A null name is left out of the request entirely rather than sent empty; the other
            // five values are put as given.
            if (friendlyName != null)
                req.put("FriendlyName", friendlyName);
            req.put("FormattedAddress", formattedAddress);
            req.put("GeometryLoactionLat", geometryLoactionLat);
            req.put("GeometryLoactionLng", geometryLoactionLng);
            req.put("AddressTypes", addressTypes);
            req.put("Os", "Android");
            req.put("App", app.getString(R.string.appTypeNew));
            req.put("MapTypes", mapTypes);

            connection.setUrl("https://maps.fleet.example/api/v1.0/geocodingrecord");
            connection.send(req);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    /**
     * jsonObject must have the Google result shape: address_components, formatted_address,
     * geometry.location and types.
     */
    public static void uploadGeocoding(TaxiApp app, OnTaskCompleted listener, JSONObject jsonObject) {
        // premise name
        String premiseName = null;
        try {
            JSONArray addressComponents = jsonObject.getJSONArray("address_components");
            // Setting first on a match stops both loops, so only the first matching component's
            // long_name is kept.
            boolean first = false;
            for ( int i = 0; i < addressComponents.length() && !first; ++i ) {
                JSONObject addressComponent = addressComponents.getJSONObject(i);
                JSONArray types = addressComponent.getJSONArray("types");
                for ( int j = 0; j < types.length() && !first; ++j ) {
                    String type = types.getString(j);
                    // A component counts as a named place when any of its types is one of these
                    // five.
                    if ("premise".equals(type) ||
                            "airport".equals(type) ||
                            "natural_feature".equals(type) ||
                            "park".equals(type) ||
                            "point_of_interest".equals(type)) {
                        first = true;
                        premiseName = addressComponent.getString("long_name");
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            // address formatted
            String fAddress = jsonObject.getString("formatted_address");
            // lat lng
            String lat = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
            String lng = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
            // address types
            StringBuilder addressTypes = new StringBuilder();
            JSONArray types = jsonObject.getJSONArray("types");
            // Joins the types with commas and no spaces, so ["street_address","premise"] becomes
            // "street_address,premise".
            for (int i = 0; i < types.length(); ++i) {
                if (i != 0)
                    addressTypes.append(",");
                addressTypes.append(types.getString(i));
            }
            // execute
            ExecutorService executor = Executors.newSingleThreadExecutor();
            new GeocodingRecord(app, listener).executeOnExecutor(executor,
                    premiseName,
                    fAddress,
                    lat,
                    lng,
                    addressTypes.toString(),
                    "google"
                    );
            executor.shutdown();
        } catch (Exception e) {
            // A missing formatted_address, geometry or types key throws here, so nothing is
            // uploaded and the error is only logged.
            CrashUtil.logException(e);
        }
    }
}
