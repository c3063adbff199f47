package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Cancels a B320 airport pickup booking by its PIN (the only argument). The listener gets the
 * parsed reply, or null when the call or parsing fails.
 */
public class CancelAirportPickupB320 extends AsyncTask<String, Void, CancelAirportPickupB320.Response> {
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public CancelAirportPickupB320(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("Pin", params[0]);
            json.put("Phone", app.getPhone());
            conn.setUrl("https://booking-api.example/api/v8.0/cancelairportpickupb320");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            return new Response(new JSONObject(conn.getResponseData()));
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null) listener.onTaskCompleted(response);
    }

    /**
     * Status is "Ok" on success; a missing key reads as "".
     */
    public class Response {
        private String status;

        public Response(JSONObject json) {
            this.status = json.optString("Status");
        }

        public String getStatus() {
            return status;
        }
    }
}
