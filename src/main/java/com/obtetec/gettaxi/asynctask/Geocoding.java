/*
 * Turns an address string into an Address. It tries the app's own geocoder first, with the
 * configured timeout. If that attempt throws for any reason, it queries Google or HERE instead,
 * chosen by the MapApiType given to the constructor. The fallback prefers the first result whose
 * getNumber() is non-empty, otherwise it takes the first result. Any failure in the fallback
 * yields null. onPostExecute delivers the Address to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoding extends AsyncTask<String, Void, Address> {
    private TaxiApp app;
    private OnTaskCompleted<Address> listener;
    /**
     * google selects the Google fallback, and every other value falls into the default HERE branch
     * of both switches.
     */
    private MapApiType type;

    public Geocoding(TaxiApp app, OnTaskCompleted<Address> listener, MapApiType type) {
        this.app = app;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected Address doInBackground(String... params) {
        Address addr = null;
        HttpConnection connection = new HttpConnection();;
        try {
            String address = params[0];
            Uri.Builder uri = Uri.parse("https://maps.fleet.example/api/geocoder/v3.0/geocode").buildUpon();
            // appendQueryParameter percent-encodes the address, so spaces and non-ASCII text need
            // no manual escaping.
            uri.appendQueryParameter("Address", address);

            try {
                connection.setUrl(uri.toString());
                // The configured timeout applies only to this primary request, because the
                // fallback connection2 is created without setTimeOut.
                connection.setTimeOut(app.getMapApiSetting().getMtaxiMapApiTimeout());
                connection.send();
                JSONObject jsonObject = new JSONObject(connection.getResponseData());
                addr = new Address(jsonObject);
            } catch (Exception e1) {
                CrashUtil.logException(e1);

                switch (type) {
                    case google:
                        uri = Uri.parse("https://maps.googleapis.com/maps/api/geocode/json").buildUpon();
                        uri.appendQueryParameter("language", "zh-Hant");
                        uri.appendQueryParameter("key", app.getMapApiSetting().getGoogleApiKey());
                        uri.appendQueryParameter("address", address);
                        break;
                    default:
                        uri = Uri.parse("https://geocoder.api.here.com/6.2/geocode.json").buildUpon();
                        uri.appendQueryParameter("app_id", app.getMapApiSetting().getHearApiAppId());
                        uri.appendQueryParameter("app_code", app.getMapApiSetting().getHearApiAppCode());
                        uri.appendQueryParameter("searchtext", address);
                        uri.appendQueryParameter("language", "zh-Hant");
                        uri.appendQueryParameter("locationattributes", "none,ar");
                        uri.appendQueryParameter("addressattributes", "none,cty,cit,dis,str,hnr,pst");
                        uri.appendQueryParameter("responseattributes", "none");
                        break;
                }

                HttpConnection connection2 = new HttpConnection();
                connection2.setUrl(uri.toString());
                connection2.send();
                JSONObject jsonObject = new JSONObject(connection2.getResponseData());
                switch (type) {
                    case google: {
                        JSONArray results = jsonObject.getJSONArray("results");
                        for (int i = 0; i < results.length(); ++i) {
                            JSONObject node = results.getJSONObject(i);
                            addr = new Address(node, type);
                            // Results are scanned in order and the first with a non-empty number
                            // wins. For results [A without number, B with "12"], B is returned.
                            if (addr.getNumber().length() > 0)
                                return addr;
                        }
                        // When no result has a number, the first result is used. An empty results
                        // array makes getJSONObject(0) throw, which the outer catch turns into
                        // null.
                        addr = new Address(results.getJSONObject(0), type);
                    }
                    break;
                    default: {
                        // HERE nests its matches under Response.View[0].Result, and each match's
                        // Location object is what Address parses.
                        JSONArray results = jsonObject.getJSONObject("Response").getJSONArray("View").getJSONObject(0).getJSONArray("Result");
                        for (int i = 0; i < results.length(); ++i) {
                            JSONObject node = results.getJSONObject(i).getJSONObject("Location");
                            addr = new Address(node, type);
                            if (addr.getNumber().length() > 0)
                                return addr;
                        }
                        addr = new Address(results.getJSONObject(0).getJSONObject("Location"), type);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
            // Ensures a partially built Address from the scan is not returned after a failure.
            addr = null;
        }

        return addr;
    }

    @Override
    protected void onPostExecute(Address address) {
        super.onPostExecute(address);
        try {
            listener.onTaskCompleted(address);
        } catch (Exception e) {
            CrashUtil.logException(e);
            // If the listener throws, it is invoked again with null, so it may see two calls for
            // one lookup.
            listener.onTaskCompleted(null);
        }
    }
}
