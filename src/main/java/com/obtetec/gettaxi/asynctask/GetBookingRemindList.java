/*
 * Loads the bookings that have not yet started for the phone stored on the shared TaxiApp,
 * filtered by app type. doInBackground sends a GET and turns each element of
 * NotYetStartedUnFinishList into a BookingRemind. onPostExecute forwards the list, or null, to the
 * listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookingRemindList extends AsyncTask<GetBookingRemindList.Request, Void, ArrayList<BookingRemind>> {

    public TaxiApp app;
    public OnTaskCompleted<ArrayList<BookingRemind>> listener;

    public GetBookingRemindList(TaxiApp app, OnTaskCompleted<ArrayList<BookingRemind>> listener) {
        this.app = app;
        this.listener = listener;
    }


    @Override
    public ArrayList<BookingRemind> doInBackground(Request... params) {
        try {
            Request req = params[0];
            HttpConnection conn = new HttpConnection();

            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v8.0/notyetstartedlist").buildUpon();
            builder.appendQueryParameter("AppType", req.appType);
            // The phone comes from TaxiApp, not from the Request, so the query uses whatever phone
            // the app holds when the task runs.
            builder.appendQueryParameter("Phone", app.getPhone());

            conn.setUrl(builder.toString());
            conn.send();

            // The HTTP status is not checked here. Any non-empty body is parsed, and a null or
            // empty body returns null rather than an empty list.
            if(conn.getResponseData()!=null && !conn.getResponseData().isEmpty()){
                JSONObject json = new JSONObject(conn.getResponseData());
                JSONArray jNotStartedBooking = json.optJSONArray("NotYetStartedUnFinishList");

                ArrayList<BookingRemind> notStartedBooking = new ArrayList<>();
                // A missing array yields an empty list. So a non-null result with zero items means
                // the reply lacked that array, while null means no body or an exception.
                if(jNotStartedBooking!=null){
                    for(int i=0; i<jNotStartedBooking.length();i++)
                        notStartedBooking.add(new BookingRemind(jNotStartedBooking.getJSONObject(i)));
                }

                return notStartedBooking;
            }

            return null;
        } catch (Exception e) {
            // Failures are only logged under this tag, and the listener receives null.
            Log.e("GetBookingRemindList", "Failed to load booking remind list", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<BookingRemind> notStartedBooking) {
        super.onPostExecute(notStartedBooking);

        if(listener!=null)
            listener.onTaskCompleted(notStartedBooking);
    }

    public class Request{
        public String appType;

        public Request(String appType){
            super();
            this.appType = appType;
        }
    }
}
