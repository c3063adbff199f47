/*
 * Every field of a BookingRemind, together with the user's phone and app type, is copied into a
 * JSON body and sent with PUT to the same URL that BookingRemindDelete uses. Only HTTP 200 counts
 * as success. Any exception while building the body or sending it is logged and yields false.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates an existing booking reminder (the same body DoBookingRemind creates, plus its Sn). The
 * listener gets true on a 200 reply, false otherwise (never null).
 */
public class BookingRemindPut extends AsyncTask<BookingRemindPut.Request, Void, Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public BookingRemindPut(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... param) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first Request is read. Its reminder needs non-null on and off locations and
            // a non-null midway list; otherwise this throws here and the result is false.
            BookingRemind remind = param[0].bookingRemind;
            JSONObject objRequest = new JSONObject();
            objRequest.put("Sn", remind.getSn());
            objRequest.put("Phone", app.getPhone());
            objRequest.put("AppType", app.getString(R.string.appTypeNew));
            objRequest.put("OnAddress", remind.getOnLocation().getDisplay());
            objRequest.put("OffAddress", remind.getOffLocation().getDisplay());
            JSONArray midways = new JSONArray();
            // The midway addresses keep their list order in the JSON array, and an empty list is
            // sent as [].
            for (String midway : remind.getMidwayAddress()) {
                midways.put(midway);
            }
            objRequest.put("MidwayAddress", midways);
            objRequest.put("NotifyTime", remind.getNotifyTime());
            objRequest.put("Type", remind.getType());
            objRequest.put("Name", remind.getName());
            objRequest.put("CarType", remind.getCarType());
            objRequest.put("Passengers", remind.getPassengers());
            objRequest.put("Baggage", remind.getBaggage());
            // OtherFeeList is optional. When the list is null the key is left out, while an empty
            // list is sent as [].
            if (remind.getOtherFeeList() != null) {
                JSONArray fees = new JSONArray();
                for (Integer fee : remind.getOtherFeeList()) {
                    fees.put(fee);
                }
                objRequest.put("OtherFeeList", fees);
            }
            // JSONObject.put with a null value removes the key, so a null memo is left out of the
            // body rather than sent as null.
            objRequest.put("Memo", remind.getMemo());
            objRequest.put("TourSn", remind.getTourSn());
            objRequest.put("TourHour", remind.getTourHour());

            connection.setUrl("https://booking-api.cab-company.example/api/v8.0/notyetstarted");
            connection.put(objRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private BookingRemind bookingRemind;

        public Request(BookingRemind data) {
            this.bookingRemind = data;
        }
    }
}
