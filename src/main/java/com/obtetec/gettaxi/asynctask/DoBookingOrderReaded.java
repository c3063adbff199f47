/*
 * Posts an order's type and numeric id as a JSON body to the booking service in the background.
 * The reply is not read, there is no callback, and any exception, including a missing Request
 * argument, is silently dropped.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONObject;

public class DoBookingOrderReaded extends AsyncTask<DoBookingOrderReaded.Request, Void, Void> {

    private TaxiApp app;

    public DoBookingOrderReaded(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();

        try {
            Request request = params[0];

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("Type", request.type);
            jsonRequest.put("OrderId", request.orderId);

            httpConnection.setUrl("https://booking-api.fleetco.example/api/v3.2/customerread");
            httpConnection.post(jsonRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);

        } catch (Exception ex) {
            // failures are ignored
        }

        return null;
    }

    /**
     * Non-static inner class, so it is created through a DoBookingOrderReaded instance; execute
     * must receive at least one Request.
     */
    public class Request
    {
        private String type;
        private int orderId;

        public Request(String type, int orderId) {
            this.type = type;
            this.orderId = orderId;
        }
    }
}
