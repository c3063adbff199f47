/*
 * Sends a GET with the chosen date as the "Date" query parameter and, for a 200 reply, parses the
 * "FlightList" array into FlightNumberInfo objects on the worker thread. onPostExecute then hands
 * the list, or null, to the listener on the main thread. Callers must tell an empty day (an empty
 * list) from a failure (null).
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.bean.FlightNumberInfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the flights of one date for the flight-number picker. The listener gets the list
 * (possibly empty), or null on a non-200 reply or any failure.
 */
public class GetFlightNumberList extends AsyncTask<GetFlightNumberList.Request, Void, ArrayList<FlightNumberInfo>> {
    private OnTaskCompleted<ArrayList<FlightNumberInfo>> listener;

    public GetFlightNumberList(OnTaskCompleted<ArrayList<FlightNumberInfo>> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<FlightNumberInfo> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v8.0/flightnumberlist").buildUpon();
            // Only the first Request is read, and its date is passed as given, with no format
            // check.
            builder.appendQueryParameter("Date", params[0].date);

            conn.setUrl(builder.toString());
            conn.send();

            // Non-200 replies are not parsed, so the result is null with no log entry. Only a
            // throw, such as a missing "FlightList", reaches CrashUtil.
            if (conn.getResponseCode() == 200) {
                JSONArray array = new JSONObject(conn.getResponseData()).getJSONArray("FlightList");
                ArrayList<FlightNumberInfo> list = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(new FlightNumberInfo(array.getJSONObject(i)));
                }
                return list;
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<FlightNumberInfo> list) {
        super.onPostExecute(list);
        if (listener != null)
            listener.onTaskCompleted(list);
    }

    /**
     * Inner class, built as task.new Request(date).
     */
    public class Request {
        private String date;

        public Request(String date) {
            this.date = date;
        }
    }
}
