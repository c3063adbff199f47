/*
 * Fetches the user's bookings for one app and phone and returns them as up to two lists: undone
 * orders and expired orders. The caller creates a Request through a task instance and passes it to
 * execute. doInBackground builds the GET query and wraps each order in a BookingState, flagged
 * false for undone and true for expired. onPostExecute hands the nested list to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookingOrder extends AsyncTask<GetBookingOrder.Request, Void, ArrayList<ArrayList<BookingState>>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<ArrayList<BookingState>>> listener;

    public GetBookingOrder(TaxiApp app, OnTaskCompleted<ArrayList<ArrayList<BookingState>>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<ArrayList<BookingState>> doInBackground(Request... requests) {
        final HttpConnection conn = new HttpConnection();
        try {
            Request req = requests[0];
            Uri.Builder builder = Uri.parse("https://booking-api.cabservice.example/api/v5.0/orderstate").buildUpon();
            builder.appendQueryParameter("APP", req.appType);
            builder.appendQueryParameter("Phone", req.phone);
            conn.setUrl(builder.toString());
            conn.send();
            // A null or empty body returns null without parsing. A body that is not JSON throws
            // and is logged with the URL and response.
            if (conn.getResponseData()!=null && !conn.getResponseData().isEmpty()){
                JSONObject obj = new JSONObject(conn.getResponseData());

                JSONArray arrUn = obj.optJSONArray("UndoneOrder");
                JSONArray arrExp = obj.optJSONArray("ExpiredOrder");

                // A list is added only when its array is present, so position 0 is not always the
                // undone list. If UndoneOrder is missing, the expired list comes first; if both
                // are missing, the result is empty but not null.
                ArrayList<ArrayList<BookingState>> list = new ArrayList<>();

                // 未完成
                ArrayList<BookingState> listUn = new ArrayList<>();
                if (arrUn!=null) {
                    for (int i = 0; i < arrUn.length(); i++){
                        listUn.add(new BookingState(arrUn.getJSONObject(i), false));
                    }
                    list.add(listUn);
                }

                // 已完成
                ArrayList<BookingState> listExp = new ArrayList<>();
                if (arrExp!=null) {
                    for (int i = 0; i < arrExp.length(); i++){
                        listExp.add(new BookingState(arrExp.getJSONObject(i), true));
                    }
                    list.add(listExp);
                }

                return list;
            } else
                return null;
        } catch (final Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ArrayList<BookingState>> list) {
        super.onPostExecute(list);
        if (listener != null)
            listener.onTaskCompleted(list);
    }

    /**
     * Inner class, so it must be built from a GetBookingOrder instance.
     */
    public class Request{
        private String appType, phone;

        public Request(String appType, String phone) {
            this.appType = appType;
            this.phone = phone;
        }
    }
}
