/*
 * Posts a tip or car-type change for an existing order, keyed by Type and OrderId, with the
 * member's phone from TaxiApp. The reply's alert object is wrapped in a BookingResult and
 * delivered to the listener on the main thread. No success field of the reply is read; the alert
 * is all that is kept.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Raises the tip of a booking order that is still dispatching, or switches its car type (tip 0).
 * The listener gets the reply with its alert, or null when the call or parsing fails.
 */
public class DoBookingWithTip extends AsyncTask<DoBookingWithTip.Request, Void, DoBookingWithTip.BookingResult> {
    private TaxiApp app;
    private OnTaskCompleted<BookingResult> listener;

    public DoBookingWithTip(TaxiApp app, OnTaskCompleted<BookingResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected BookingResult doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            // Only the first argument is used; executing with none throws, and the listener gets
            // null.
            Request request = params[0];

            JSONObject json = new JSONObject();
            json.put("Type", request.type);
            json.put("OrderId", request.orderId);
            json.put("CarType", request.carType);
            json.put("Tip", request.tip);
            // The phone comes from the app, not from the Request.
            json.put("Phone", app.getPhone());

            httpConnection.setUrl("https://booking-api.service.example/api/v3.2/bookingwithtip");
            httpConnection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // A valid JSON reply without an alert still gives a BookingResult, but its getAlert()
            // is null. The listener therefore has to check both the result and its alert.
            json = new JSONObject(httpConnection.getResponseData());
            return new BookingResult(json.optJSONObject("alert"));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(BookingResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * The fields are sent unchanged; tip is an int, so it goes out as a JSON number.
     */
    public class Request {
        private String type;
        private String orderId;
        private String carType;
        private int tip;

        /**
         * carType is "" when only the tip changes.
         */
        public Request(String type, String orderId, String carType, int tip) {
            this.type = type;
            this.orderId = orderId;
            this.carType = carType;
            this.tip = tip;
        }
    }

    /**
     * alert is null when the reply has no "alert" object.
     */
    public class BookingResult {
        private Alert alert;

        public BookingResult(JSONObject jsonAlert) {
            this.alert = jsonAlert != null ? new Alert(jsonAlert) : null;
        }

        public Alert getAlert() {
            return alert;
        }
    }

    public class Alert {
        private String title;
        private String message;
        private String buttonText;

        /**
         * Expects a non-null object, which BookingResult ensures; missing keys read as empty
         * strings.
         */
        public Alert(JSONObject jsonAlert) {
            title = jsonAlert.optString("Title");
            message = jsonAlert.optString("Message");
            buttonText = jsonAlert.optString("ButtonText");
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getButtonText() {
            return buttonText;
        }
    }
}
