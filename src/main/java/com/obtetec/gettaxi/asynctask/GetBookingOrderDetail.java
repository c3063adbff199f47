/*
 * Fetches the detail view of one booking, selected by type and id, and delivers it to a listener.
 * doInBackground queries the service and checks that the "Display" object carries a non-empty
 * TextArray. It then builds a BookingOrderDetail from the whole Display object. onPostExecute
 * hands over the resulting list, or null.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookingOrderDetail extends AsyncTask<GetBookingOrderDetail.Request, Void, ArrayList<BookingOrderDetail>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<BookingOrderDetail>> listener;

    public GetBookingOrderDetail(TaxiApp app, OnTaskCompleted<ArrayList<BookingOrderDetail>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<BookingOrderDetail> doInBackground(Request... requests) {
        final HttpConnection conn = new HttpConnection();
        try {
            Request req = requests[0];
            Uri.Builder builder = Uri.parse("https://booking-api.cabservice.example/api/v5.0/orderstatedetails").buildUpon();
            builder.appendQueryParameter("Type", req.type);
            builder.appendQueryParameter("Id", req.id);
            conn.setUrl(builder.toString());
            conn.send();

            JSONObject obj = new JSONObject(conn.getResponseData());
            // If the reply has no Display object, the chained call throws. That lands in the
            // catch, is logged, and the result is null.
            JSONArray arr = obj.optJSONObject("Display").optJSONArray("TextArray");

            // Success needs status 200 and at least one row. An empty TextArray gives null, not an
            // empty list.
            if (conn.getResponseCode() == 200 && arr!=null &&arr.length() > 0) {
                // One whole-order detail, its rows in getTextArrayList
                ArrayList<BookingOrderDetail> list = new ArrayList<>();
                list.add(new BookingOrderDetail(obj.optJSONObject("Display")));
                return list;
            } else {
                return null;
            }
        } catch (final Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<BookingOrderDetail> list) {
        super.onPostExecute(list);
        if (listener != null)
            listener.onTaskCompleted(list);
    }

    /**
     * Inner class holding the query's Type and Id; it must be created through a task instance.
     */
    public class Request {
        private String type;
        private String id;

        public Request(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }
}
