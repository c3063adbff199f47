/*
 * Saves a booking reminder on the server and reports the serial number the server assigns. A
 * Request wraps one BookingRemind. doInBackground flattens that BookingRemind into a JSON body and
 * posts it, using the Request helpers to turn the midway address list and the other-fee list into
 * JSON arrays. On HTTP 200 the reply's "Sn" is returned, and otherwise null. onPostExecute passes
 * that Integer to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoBookingRemind extends AsyncTask<DoBookingRemind.Request, Void, Integer> {
    public TaxiApp app;
    public OnTaskCompleted<Integer> listener;

    /**
     * Takes a raw OnTaskCompleted, which is assigned to the Integer-typed field through an
     * unchecked conversion.
     */
    public DoBookingRemind(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public Integer doInBackground(Request... param) {
        HttpConnection connection = new HttpConnection();
        try {
            Request req = param[0];
            JSONObject objRequest = new JSONObject();
            objRequest.put("Phone", app.getPhone());
            objRequest.put("AppType", app.getString(R.string.appTypeNew));
            // getOnLocation and getOffLocation must not be null; a null here throws, and because
            // the exception is swallowed the result is null.
            objRequest.put("OnAddress", req.bookingRemind.getOnLocation().getDisplay());
            objRequest.put("OffAddress", req.bookingRemind.getOffLocation().getDisplay());
            // midwaysToJson needs a non-null list, unlike otherFeeToJson.
            objRequest.put("MidwayAddress", req.midwaysToJson(req.bookingRemind.getMidwayAddress()));
            objRequest.put("NotifyTime", req.bookingRemind.getNotifyTime());
            objRequest.put("Type", req.bookingRemind.getType());
            objRequest.put("Name", req.bookingRemind.getName());
            objRequest.put("CarType", req.bookingRemind.getCarType());
            objRequest.put("Passengers", req.bookingRemind.getPassengers());
            objRequest.put("Baggage", req.bookingRemind.getBaggage());
            // A null fee list gives null, and JSONObject.put with a null value removes the key, so
            // OtherFeeList is then left out of the body.
            objRequest.put("OtherFeeList", req.otherFeeToJson(req.bookingRemind.getOtherFeeList()));
            objRequest.put("Memo", req.bookingRemind.getMemo());
            objRequest.put("TourSn", req.bookingRemind.getTourSn());
            objRequest.put("TourHour", req.bookingRemind.getTourHour());

            String apiUri = "https://booking-api.cab-company.example/api/v8.0/notyetstarted";
            connection.setUrl(apiUri);
            connection.post(objRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);
            if (connection.getResponseCode() == 200) {
                JSONObject response = new JSONObject(connection.getResponseData());
                // optInt gives 0 when Sn is missing or not a number, so a 200 reply without Sn
                // reports 0, not null.
                return response.optInt("Sn");
            }
        } catch (Exception ignored) {
        }
        // Reached on a non-200 code or after any exception, which is dropped without being logged.
        return null;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * A non-static inner class, so a Request is created through a task instance, for example
     * task.new Request(remind).
     */
    public class Request {
        public BookingRemind bookingRemind;

        public Request(BookingRemind data) {
            this.bookingRemind = data;
        }

        public JSONArray midwaysToJson(ArrayList<String> midways) {
            JSONArray array = new JSONArray();
            // Copies the strings in order; an empty list gives [].
            for (int i = 0; i < midways.size(); i++) {
                array.put(midways.get(i));
            }
            return array;
        }

        public JSONArray otherFeeToJson(ArrayList<Integer> others) {
            // A null input gives a null output, so the result tells a missing list apart from an
            // empty one, which gives [].
            if (others != null) {
                JSONArray array = new JSONArray();
                for (Integer fee : others) {
                    array.put(fee);
                }
                return array;
            }
            return null;
        }
    }
}
