/*
 * Builds a GET URL with a Lang query parameter, sends it, and converts each element of the reply's
 * Results array into an Address through its JSON constructor. No TaxiApp is needed; only the
 * language flag comes from the Request. The listener receives the list on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the airport pickup points (each a place with its Dph fleet and page id) in Chinese or
 * English. The listener gets the list (possibly empty), or null when the call or parsing fails.
 */
public class GetBookingAirportPickupList extends AsyncTask<GetBookingAirportPickupList.Request, Void, ArrayList<Address>> {
    private OnTaskCompleted<ArrayList<Address>> listener;

    public GetBookingAirportPickupList(OnTaskCompleted<ArrayList<Address>> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<Address> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Request req = params[0];
            Uri.Builder builder = Uri.parse("https://maps.service.example/api/place/v3.0/airportpickup").buildUpon();
            // true sends zh_TW and false sends en; appendQueryParameter encodes the value.
            builder.appendQueryParameter("Lang", req.isChinese ? "zh_TW" : "en");

            conn.setUrl(builder.toString());
            // The request is sent with no body, unlike the post calls used by the other tasks.
            conn.send();

            // A missing Results key, or a reply that is not JSON, throws and ends as null. An
            // empty array gives an empty list.
            JSONArray array = new JSONObject(conn.getResponseData()).getJSONArray("Results");
            ArrayList<Address> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new Address(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            // The null return sits inside the catch, so every path returns from within the try or
            // the catch.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Address> list) {
        super.onPostExecute(list);
        if (listener != null)
            listener.onTaskCompleted(list);
    }

    /**
     * Carries only the language choice read when the URL is built.
     */
    public class Request {
        private boolean isChinese;

        public Request(boolean isChinese) {
            this.isChinese = isChinese;
        }
    }
}
