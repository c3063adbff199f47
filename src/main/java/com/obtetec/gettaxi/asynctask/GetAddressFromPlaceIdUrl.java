/*
 * Loads an Address from a full URL that the caller gives as the first execute argument, rather
 * than building the query itself. The flow matches the place-id lookup: fetch on a background
 * thread, parse the JSON body into an Address, then deliver it on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetAddressFromPlaceIdUrl extends AsyncTask<String, Void, Address> {

    private TaxiApp app;
    private OnTaskCompleted<Address> listener;

    public GetAddressFromPlaceIdUrl(TaxiApp app, OnTaskCompleted<Address> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Address doInBackground(String... strings) {
        final HttpConnection conn = new HttpConnection();
        try {
            conn.setUrl(strings[0]);
            conn.send();
            // A null or empty body returns null without parsing, so an empty reply is not logged
            // as an exception.
            if (conn.getResponseData()!=null && !conn.getResponseData().isEmpty()){
                JSONObject obj = new JSONObject(conn.getResponseData());
                Address address = new Address(obj);
                return address;
            }
            else
                return null;
        } catch (final Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        super.onPostExecute(address);
        if (listener != null){
            try {
                listener.onTaskCompleted(address);
            } catch (Exception e) {
                CrashUtil.logException(e);
                listener.onTaskCompleted(null);
            }
        }
    }
}
