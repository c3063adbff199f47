/*
 * Cancels a booking by posting the order's type and id as a JSON body, then reduces the reply to
 * one string. It returns "OK" when the reply's IsOK is true, the server's Msg otherwise, and an
 * empty string when the request or parsing throws. The listener receives that string on the UI
 * thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class BookingCancelOrder extends AsyncTask<BookingCancelOrder.Request, Void, String> {
    private OnTaskCompleted<String> listener;

    public BookingCancelOrder(OnTaskCompleted<String> listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            Request request = params[0];

            JSONObject json = new JSONObject();
            json.put("Type", request.type);
            json.put("OrderId", request.orderId);

            httpConnection.setUrl("https://booking-api.service.example/api/v3.2/cancelorder");
            httpConnection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            json = new JSONObject(httpConnection.getResponseData());
            // optBoolean yields false when IsOK is missing or not a boolean, and optString yields
            // "" when Msg is missing, so a refusal without a message looks the same to the
            // listener as an exception.
            if (json.optBoolean("IsOK"))
                return "OK";
            else
                return json.optString("Msg");
        } catch (Exception e) {
            // The URL and raw response are logged with the exception to show what the server
            // returned.
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }

        return "";
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute(data);
        if(listener != null) {
            listener.onTaskCompleted(data);
        }
    }

    /**
     * An inner, non-static class, so callers need an enclosing task instance to create it, as in
     * task.new Request(type, orderId).
     */
    public class Request {
        private String type;
        private int orderId;

        public Request(String type, int orderId) {
            this.type = type;
            this.orderId = orderId;
        }
    }

}
