/*
 * The type, order id and minutes go into a JSON body that is posted from a background thread. The
 * reply's IsOK flag becomes the result. onPostExecute passes that boolean to the listener on the
 * UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks the booking server to keep dispatching an order for more minutes. The listener gets true
 * when the server accepts, false otherwise (never null).
 */
public class BookingDelayWaitTime extends AsyncTask<BookingDelayWaitTime.Request, Void, Boolean> {
    private OnTaskCompleted<Boolean> listener;

    public BookingDelayWaitTime(OnTaskCompleted<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            Request request = params[0];

            JSONObject json = new JSONObject();
            json.put("Type", request.type);
            json.put("OrderId", request.orderId);
            json.put("Minute", request.minute);

            httpConnection.setUrl("https://booking-api.service.example/api/v3.2/delaywaittime");
            httpConnection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The reply must be a JSON object; otherwise this throws and the result becomes false
            // through the catch. optBoolean also gives false when IsOK is missing or not true.
            json = new JSONObject(httpConnection.getResponseData());
            return json.optBoolean("IsOK");
        } catch (Exception e) {
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        // This is reached only after an exception has been caught and logged.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private int orderId;
        private String type;
        private int minute;

        public Request(int orderId, String type, int minute) {
            this.orderId = orderId;
            this.type = type;
            this.minute = minute;
        }
    }
}
