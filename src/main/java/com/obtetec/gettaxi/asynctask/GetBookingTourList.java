/*
 * Fetches tour booking data for the current phone, optionally with a promo code, caches it on
 * TaxiApp and hands it to the listener. doInBackground sends a GET with Phone, OsType fixed to
 * android, AppType, and pc only when a promo code is present. A 200 reply with a non-empty body is
 * parsed into a BookingTour, stored and returned. Any other outcome returns null.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetBookingTourList extends AsyncTask<GetBookingTourList.Request, Void, BookingTour> {

    public TaxiApp app;
    public OnTaskCompleted<BookingTour> listener;

    public GetBookingTourList(TaxiApp app, OnTaskCompleted<BookingTour> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public BookingTour doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Request req = params[0];

            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v8.0/tour/gettourlist").buildUpon();
            builder.appendQueryParameter("Phone", app.getPhone());
            builder.appendQueryParameter("OsType", "android");
            builder.appendQueryParameter("AppType", req.appType);
            // Null and empty promo codes are treated alike: pc is left out of the URL rather than
            // sent blank.
            if(req.promoCode!=null && req.promoCode.length()>0)
                builder.appendQueryParameter("pc", req.promoCode);

            conn.setUrl(builder.toString());
            conn.send();

            // The null check comes first so that isEmpty is never called on a null body. Both
            // conditions plus status 200 must hold before parsing.
            if(conn.getResponseData()!=null && conn.getResponseCode()==200 && !conn.getResponseData().isEmpty()) {

                JSONObject json = new JSONObject(conn.getResponseData());
                BookingTour tour = new BookingTour(json);
                // The cache is written only on success, so a failed request leaves any previously
                // stored tour in place.
                app.setBookingTour(tour);
                return tour;
            }

            return null;
        } catch (Exception e) {
            // Logs the URL and raw response alongside the exception. The listener then gets null.
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    public void onPostExecute(BookingTour bookingTour) {
        super.onPostExecute(bookingTour);

        if(listener!=null)
            listener.onTaskCompleted(bookingTour);
    }

    public class Request{
        public String appType;
        public String promoCode;

        public Request(String appType, String promoCode) {
            super();
            this.appType = appType;
            this.promoCode  = promoCode;
        }
    }
}
