/*
 * Downloads booking settings for this app, version and phone, stores them on the shared TaxiApp
 * and returns them to a listener. doInBackground sends a GET with the app type, the version code,
 * the phone type and the phone. On status 200 it builds one BookingSetting per element of the
 * BookingSetting array, giving each the top-level IsPartner flag and the shared pay array. The
 * flag and the list are written to TaxiApp before returning, so code reading TaxiApp sees them
 * even without a listener. On any other status, the server's Msg goes onto the member profile
 * instead.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookingSetting extends AsyncTask<GetBookingSetting.Request, Void, ArrayList<BookingSetting>> {

    public TaxiApp app;
    public OnTaskCompleted<ArrayList<BookingSetting>> listener;

    public GetBookingSetting(TaxiApp app, OnTaskCompleted<ArrayList<BookingSetting>> listener) {
        this.app = app;
        this.listener = listener;
    }


    @Override
    public ArrayList<BookingSetting> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Request req = params[0];

            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v8.0/bookingsetting").buildUpon();
            builder.appendQueryParameter("APP", req.appType);
            // The version is the app's own version code, converted to a string. It is not taken
            // from the Request.
            builder.appendQueryParameter("Version", String.valueOf(app.getVersionCode()));
            builder.appendQueryParameter("PhoneType", req.phoneType);
            builder.appendQueryParameter("Phone", req.phone);

            conn.setUrl(builder.toString());
            conn.send();

            // The body is parsed before the status check. A non-JSON reply throws and returns null
            // without setting any error message.
            JSONObject json = new JSONObject(conn.getResponseData());
            if(conn.getResponseCode()==200) {
                // optBoolean gives false when IsPartner is absent. optJSONArray gives null when
                // pay is absent, and that null is passed to every BookingSetting as is.
                boolean isPartner = json.optBoolean("IsPartner");
                JSONArray jarr = json.optJSONArray("BookingSetting");
                JSONArray payMethod = json.optJSONArray("pay");
                ArrayList<BookingSetting> bookingSettingList = new ArrayList<>();
                if (jarr != null) {

                    for (int i = 0; i < jarr.length(); i++) {
                        BookingSetting setting = new BookingSetting(jarr.getJSONObject(i), isPartner, payMethod);
                        bookingSettingList.add(setting);
                    }
                }

                // This runs on the background thread, before onPostExecute, so TaxiApp is updated
                // before the listener is called.
                app.setPartner(isPartner);
                app.setBookingSettingList(bookingSettingList);

                return bookingSettingList;
            }
            else {
                // optString yields an empty string when Msg is absent, so the profile may receive
                // an empty message.
                app.getMemberProfile().setBookingSettingErrMsg(json.optString("Msg"));
                return null;
            }
        } catch (Exception e) {
            // Exceptions are swallowed without logging, and the profile error message is left
            // unchanged.
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<BookingSetting> bookingSettings) {
        super.onPostExecute(bookingSettings);

        if(listener!=null)
            listener.onTaskCompleted(bookingSettings);
    }

    public class Request{
        public String appType;
        public String phoneType;
        public String phone;

        public Request(String appType, String phoneType, String phone){
            super();
            this.appType = appType;
            this.phoneType = phoneType;
            this.phone = phone;
        }
    }
}
