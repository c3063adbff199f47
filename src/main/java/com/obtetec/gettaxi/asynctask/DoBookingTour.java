/*
 * Builds the tour order as one JSON object on a background thread, posts it to the tour order
 * endpoint and turns the reply into a BookingResult, which onPostExecute hands to the listener on
 * the main thread. The caller builds a Request and passes it as the first execute argument; only
 * params[0] is read. Request is an inner class, so building one needs an instance of this task.
 * TaxiApp supplies the fallback phone and holds the refusal text on the member profile, so a
 * listener that gets null can read that text there. A thrown exception writes nothing to the
 * profile.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Places a tour booking order and gives the listener a BookingResult. As in DoBooking, a reply
 * carrying "Msg" is a refusal: the message is kept on the member profile and the listener gets
 * null, as it does when anything throws.
 */
public class DoBookingTour extends AsyncTask<DoBookingTour.Request, Void, DoBookingTour.BookingResult> {
    /**
     * Gives the member's phone and profile to doInBackground; nothing else in the task uses it.
     */
    private TaxiApp app;
    /**
     * May be null, in which case the result is dropped.
     */
    private OnTaskCompleted<BookingResult> listener;

    public DoBookingTour(TaxiApp app, OnTaskCompleted<BookingResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected BookingResult doInBackground(Request... params) {
        // Created before the try so the catch block can still read its URL and response data.
        HttpConnection httpConnection = new HttpConnection();
        try {
            Request request = params[0];

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("TourSn", request.tourSn);
            jsonRequest.put("Name", request.name);
            // An empty phone is replaced by the member's own. A null phone throws on length() and
            // ends as a null result.
            jsonRequest.put("Phone", request.phone.length() > 0 ? request.phone : app.getPhone());
            jsonRequest.put("DateTime", request.date);
            jsonRequest.put("InTime", request.inTime);
            // The pick-up point is nested under OnTaxi. Both Name and Address carry the address
            // display text, and City takes the Address country value.
            JSONObject onTaxi = new JSONObject();
            onTaxi.put("Sn", request.onAddressSn);
            onTaxi.put("Name", request.address.getDisplay());
            onTaxi.put("Address", request.address.getDisplay());
            onTaxi.put("City", request.address.getCountry());
            onTaxi.put("Area", request.address.getDistrict());
            onTaxi.put("Street", request.address.getStreet());
            onTaxi.put("PostalCode", request.address.getPostalCode());
            // getLocation() must be non-null, or the booking fails here and the listener gets
            // null.
            onTaxi.put("Lat", request.address.getLocation().latitude);
            onTaxi.put("Lng", request.address.getLocation().longitude);
            jsonRequest.put("OnTaxi", onTaxi);
            jsonRequest.put("Cash", request.price);
            jsonRequest.put("Memo", request.memo);
            jsonRequest.put("Passengers", request.passengers);
            jsonRequest.put("Baggage", request.baggage);
            jsonRequest.put("CarTypeId", request.carTypeId);
            // Only the fee ids are sent. A null fee list gives an empty array, so OtherFeeList is
            // still in the request.
            JSONArray fees = new JSONArray();
            if (request.otherFees != null) {
                for (BookingOtherFee fee : request.otherFees) {
                    fees.put(fee.getId());
                }
            }
            jsonRequest.put("OtherFeeList", fees);
            // The pay method is sent only where the tour offers a choice of payment.
            if (request.payMethodEnable && request.payMethod != null) {
                jsonRequest.put("PayMethod", request.payMethod.getPayUi());
            }
            jsonRequest.put("IsPartner", request.isPartner);
            jsonRequest.put("Platform", "Android");
            jsonRequest.put("Source", request.source);

            httpConnection.setUrl("https://booking-api.example/api/v8.0/tour/createtourorder");
            httpConnection.post(jsonRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // A Msg key wins over everything else in the reply, even an IsOK of true.
            JSONObject jsonResponse = new JSONObject(httpConnection.getResponseData());
            if (jsonResponse.has("Msg")) {
                app.getMemberProfile().setBookingErrMsg(jsonResponse.optString("Msg"));
                return null;
            }
            // optBoolean and optInt default to false and 0, so a reply of {} still yields a result
            // with isOk false and id 0 rather than null.
            return new BookingResult(jsonResponse.optBoolean("IsOK"),
                    jsonResponse.optInt("Id"),
                    jsonResponse.optJSONObject("alert"));
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(BookingResult bookingResult) {
        // Runs on the main thread after doInBackground, with either a result or null.
        super.onPostExecute(bookingResult);
        if (listener != null)
            listener.onTaskCompleted(bookingResult);
    }

    /**
     * A holder that doInBackground reads through its private fields; nothing is checked when it is
     * built.
     */
    public class Request {
        private String tourSn;
        private String name;
        private String date;
        private Address address;
        private int price;
        private String memo;
        private int passengers;
        private int baggage;
        private int carTypeId;
        private ArrayList<BookingOtherFee> otherFees;
        private String source;
        private int onAddressSn;
        private String inTime;
        private String phone;
        private PayMethod payMethod;
        private boolean payMethodEnable;
        private boolean isPartner;

        /**
         * date is "yyyy/MM/dd HH:mm"; address is the pick-up point and must have a location. An
         * empty phone falls back to the member's own.
         */
        public Request(String tourSn, String name, String date, Address address, int price, String memo,
                       int passengers, int baggage, int carTypeId, ArrayList<BookingOtherFee> otherFees,
                       String source, int onAddressSn, String inTime, String phone, PayMethod payMethod,
                       boolean payMethodEnable, boolean isPartner) {
            this.tourSn = tourSn;
            this.name = name;
            this.date = date;
            this.address = address;
            this.price = price;
            this.memo = memo;
            this.passengers = passengers;
            this.baggage = baggage;
            this.carTypeId = carTypeId;
            this.otherFees = otherFees;
            this.source = source;
            this.onAddressSn = onAddressSn;
            this.inTime = inTime;
            this.phone = phone;
            this.payMethod = payMethod;
            this.payMethodEnable = payMethodEnable;
            this.isPartner = isPartner;
        }
    }

    /**
     * getAlert() never returns null here, because an Alert is built even from a missing alert
     * object.
     */
    public class BookingResult {
        private boolean isOk;
        private int id;
        private Alert alert;

        public BookingResult(boolean isOk, int id, JSONObject jsonAlert) {
            this.isOk = isOk;
            this.id = id;
            this.alert = new Alert(jsonAlert);
        }

        public boolean isOk() {
            return isOk;
        }

        public int getId() {
            return id;
        }

        public Alert getAlert() {
            return alert;
        }
    }

    /**
     * Fields default to empty strings, so a missing alert object yields empty text.
     */
    public class Alert {
        private String message = "";
        private String buttonText = "";
        private String action = "";

        public Alert(JSONObject jsonAlert) {
            if (jsonAlert != null) {
                message = jsonAlert.optString("Message");
                buttonText = jsonAlert.optString("ButtonText");
                action = jsonAlert.optString("Action");
            }
        }

        public String getMessage() {
            return message;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getAction() {
            return action;
        }
    }
}
