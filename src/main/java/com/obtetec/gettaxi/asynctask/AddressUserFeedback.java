/*
 * The confirmed address, the location text, the user's phone, the OS name and the app type are
 * sent as form fields from a background thread. Any exception is caught and logged with the URL
 * and the response, and nothing is passed back to the caller.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

/**
 * Reports the address text the user confirmed for a map point ("lat,lng") to the fleet record
 * endpoint. Fire-and-forget: there is no listener and no result.
 */
public class AddressUserFeedback extends AsyncTask<AddressUserFeedback.Request, Void, Void> {
    private TaxiApp app;

    public AddressUserFeedback(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first Request is used. Calling execute with none throws, and that ends in
            // the catch.
            Request request = params[0];

            // The capacity 5 matches the five fields put below.
            HashMap<String, String> req = new HashMap<>(5);
            req.put("Address", request.address);
            req.put("Location", request.location);
            req.put("Phone", app.getPhone());
            req.put("Os", "Android");
            req.put("App", app.getString(R.string.appTypeNew));

            connection.setUrl("https://maps.fleet.example/api/v1.0/addressuserfeedback");
            connection.send(req);
        } catch (Exception e) {
            // The connection is created before the try, so its URL and any partial response can
            // still be logged when building or sending fails.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    public class Request {
        private String address;
        private String location;

        public Request(String address, String location) {
            this.address = address;
            this.location = location;
        }
    }
}
