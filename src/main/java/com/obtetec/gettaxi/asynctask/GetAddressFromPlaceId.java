/*
 * Resolves a place id into an Address through a background GET and returns it to a listener. The
 * caller passes two strings to execute: the place id first, then a property string. Both are sent
 * as query parameters.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetAddressFromPlaceId extends AsyncTask<String, Void, Address> {

    private TaxiApp app;
    private OnTaskCompleted<Address> listener;

    public GetAddressFromPlaceId(TaxiApp app, OnTaskCompleted<Address> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Address doInBackground(String... strings) {
        final HttpConnection conn = new HttpConnection();
        try {
            String placeid = strings[0];
            String json = strings[1];
            Uri.Builder builder = Uri.parse("https://maps.cabservice.example/api/v1.0/placeidreverse").buildUpon();
            builder.appendQueryParameter("PlaceId", placeid);
            builder.appendQueryParameter("Property", json);
            conn.setUrl(builder.toString());
            conn.send();
            // The status code is not checked here. Any body that parses as JSON becomes an
            // Address, and a network or parse error yields null.
            JSONObject obj = new JSONObject(conn.getResponseData());
            Address address = new Address(obj);
            return address;
        } catch (final Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        super.onPostExecute(address);
        if (listener != null){
            // If the listener throws, the error is logged and the listener is called a second time
            // with null, so one task can reach it twice.
            try {
                listener.onTaskCompleted(address);
            } catch (Exception e) {
                CrashUtil.logException(e);
                listener.onTaskCompleted(null);
            }
        }
    }
}
