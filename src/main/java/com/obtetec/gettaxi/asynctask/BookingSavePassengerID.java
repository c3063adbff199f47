/*
 * The order id, the ID card number and the user's phone are posted as JSON from a background
 * thread. The reply is never read, so callers cannot tell success from failure. Errors only reach
 * the crash log, together with the URL and the response.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Saves the passenger's ID card number on a booking order. Fire-and-forget, with no result or
 * listener.
 */
public class BookingSavePassengerID extends AsyncTask<BookingSavePassengerID.Request, Void, Void> {
    private TaxiApp app;

    public BookingSavePassengerID(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            // Only the first Request is used. Calling execute with none throws into the catch.
            Request request = params[0];

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("OrderId", request.orderId);
            jsonRequest.put("IdCardNumber", request.idCardNumber);
            // The phone is read from the app when the task runs, not when the request is built.
            jsonRequest.put("Phone", app.getPhone());

            httpConnection.setUrl("https://booking-api.fleetco.example/api/v3.2/savepassengerid");
            httpConnection.post(jsonRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return null;
    }

    public class Request {
        private String orderId;
        private String idCardNumber;

        public Request(String orderId, String idCardNumber) {
            this.orderId = orderId;
            this.idCardNumber = idCardNumber;
        }
    }
}
