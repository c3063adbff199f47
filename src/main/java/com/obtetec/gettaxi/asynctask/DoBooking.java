/*
 * Creates a booking order: a Request holds the trip and customer details, doInBackground turns it
 * into one JSON body, posts it as JSON, and converts the reply into a BookingResult for the
 * listener on the UI thread. The Request's address list drives the route. Its first entry is the
 * pick-up, its last the drop-off, and everything between becomes midways, each with contact, phone
 * and floor text from receiverInfoMap at the same index. A reply carrying Msg is treated as a
 * rejection whose text is stored on the member profile, and both that case and any exception
 * deliver null to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoBooking extends AsyncTask<DoBooking.Request, Void, DoBooking.BookingResult> {

    private TaxiApp app;
    private OnTaskCompleted<BookingResult> listener;

    public DoBooking(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected BookingResult doInBackground(Request... params) {

        // Created before the try so the catch block can still log the URL and whatever response
        // data the connection holds when building, posting or parsing fails.
        HttpConnection httpConnection = new HttpConnection();

        try {
            Request request = params[0];

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("Type", request.type);
            jsonRequest.put("DateTime", request.date);
            jsonRequest.put("InTime", request.inTime);
            // Origin, midways and destination are all derived from the same point list; an empty
            // list makes originToJson throw and the booking ends as null.
            jsonRequest.put("OnTaxi", request.originToJson(request.point));
            jsonRequest.put("Midways", request.midwaysToJson(request.point));
            jsonRequest.put("OffTaxi", request.destinationToJson(request.point));
            jsonRequest.put("Hours", request.hours);
            jsonRequest.put("Distance", request.distance);
            jsonRequest.put("Cash", request.cash);
            jsonRequest.put("Discount", request.discount);
            jsonRequest.put("Name", request.name);
            jsonRequest.put("Phone", request.phone);
            jsonRequest.put("Memo", request.memo);
            jsonRequest.put("Passengers", request.passengers);
            jsonRequest.put("Baggage", request.baggage);
            jsonRequest.put("CarTypeId", request.carTypeId);
            jsonRequest.put("OtherFeeList", request.otherFeeToJson(request.otherFees));
            jsonRequest.put("Class", request.appCategory);
            jsonRequest.put("Platform", "Android");
            jsonRequest.put("Source", request.source);

            httpConnection.setUrl("https://booking-api.fleetco.example/api/v5.0/appcreateorder");
            httpConnection.post(jsonRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject jsonResponse = new JSONObject(httpConnection.getResponseData());

            //當有接收到msg時，此次訂位失敗
            if(jsonResponse.has("Msg")) {
                // Only the presence of the Msg key decides failure, even when its value is empty;
                // the listener sees null and the reason must be read back from the member profile.
                app.getMemberProfile().setBookingErrMsg(jsonResponse.optString("Msg"));
                return null;
            } else {

                // Fields missing from a successful reply fall back to opt defaults (false, empty
                // string and 0), and a missing alert object still yields a non-null Alert with
                // empty texts.
                return new BookingResult(jsonResponse.optBoolean("IsOK"),
                        jsonResponse.optString("Type"),
                        jsonResponse.optInt("Id"),
                        jsonResponse.optString("WorkOrderId"),
                        jsonResponse.optJSONObject("alert"));
            }

        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }

        return null;
    }

    /**
     * Runs on the UI thread; when no listener was given the result is simply dropped.
     */
    @Override
    protected void onPostExecute(BookingResult bookingResult) {
        super.onPostExecute(bookingResult);

        if(listener != null)
            listener.onTaskCompleted(bookingResult);
    }

    /**
     * Booking input; as a non-static inner class it can only be created through a DoBooking
     * instance, for example task.new Request(...). The point list must hold at least one address,
     * and receiverInfoMap keys are indexes into that list.
     */
    public class Request {
        private String type;
        private String date;
        private ArrayList<Address> point;
        private int hours;
        private double distance;
        private int cash;
        private int discount;
        private String name;
        private String phone;
        private String memo;
        private int passengers;
        private int baggage;
        private int carTypeId;
        private ArrayList<BookingOtherFee> otherFees;
        private String source;
        private String appCategory;
        private String inTime;
        /**
         * Maps an index in point to a separator-joined contact, phone and floor string; it may be
         * null or empty, which leaves those fields blank in every address object.
         */
        private HashMap<Integer,String> receiverInfoMap;

        public Request(String type, String date, ArrayList<Address> point, int hours, double distance, int cash, int discount, String name, String phone, String memo, int passengers, int baggage, int carTypeId, ArrayList<BookingOtherFee> otherFees, String source, String inTime, HashMap<Integer,String> receiverInfoMap) {
            this.type = type;
            this.date = date;
            this.point = point;
            this.hours = hours;
            this.distance = distance;
            this.cash = cash;
            this.discount = discount;
            this.name = name;
            this.phone = phone;
            this.memo = memo;
            this.passengers = passengers;
            this.baggage = baggage;
            this.carTypeId = carTypeId;
            this.otherFees = otherFees;
            this.source = source;

            // Several sources collapse to class 178 while 168 and 173 keep their own; any other
            // source leaves appCategory null.
            switch(source)
            {
                case "123":
                case "178":
                case "ataxi":
                case "ftaxi":
                case "mtaxi":
                    this.appCategory = "178";
                    break;
                case "168":
                    this.appCategory = "168";
                    break;
                case "173":
                    this.appCategory = "173";
                    break;
            }

            this.inTime = inTime;
            this.receiverInfoMap = receiverInfoMap;
        }

        // Stored values have the form "contact\ufe31phone\ufe31floor"; unknown column keys are returned unchanged
        private String setReceiverInfo(int index, String columnKey)
        {
            // The three parts start blank, so an index with no entry, an empty value or a value
            // with fewer parts yields empty strings for the missing ones.
            String location_contact = "";
            String location_phone = "";
            String location_floor = "";

            if (receiverInfoMap != null && receiverInfoMap.size()>0)
            {
                for (int key:receiverInfoMap.keySet())
                {
                    String value = receiverInfoMap.get(key);

                    if (key==index)
                    {

                        if (value.length() > 0 ) {

                            String[] valueArray = value.split("\ufe31");

                            if (valueArray.length > 0) {
                                location_contact = valueArray[0];
                            }

                            if (valueArray.length > 1) {
                                location_phone = valueArray[1];
                            }

                            if (valueArray.length > 2) {
                                location_floor = valueArray[2];
                            }
                        }
                    }

                }
            }

            switch(columnKey)
            {
                case "contact":
                    return location_contact;
                case "phone":
                    return location_phone;
                case "floor":
                    return location_floor;
            }

            return columnKey;
        }

        /**
         * Describes point.get(0) with receiver info at index 0; Name and Address both carry the
         * display text, and City takes getCountry.
         */
        public JSONObject originToJson(ArrayList<Address> point) throws Exception {
            JSONObject jsonOriginPoint = new JSONObject();
            jsonOriginPoint.put("Name", point.get(0).getDisplay());
            jsonOriginPoint.put("Address", point.get(0).getDisplay());
            jsonOriginPoint.put("City", point.get(0).getCountry());
            jsonOriginPoint.put("Area", point.get(0).getDistrict());
            jsonOriginPoint.put("Street", point.get(0).getStreet());
            jsonOriginPoint.put("Floor", setReceiverInfo(0, "floor"));
            jsonOriginPoint.put("PostalCode", point.get(0).getPostalCode());
            jsonOriginPoint.put("Lat", point.get(0).getLocation().latitude);
            jsonOriginPoint.put("Lng", point.get(0).getLocation().longitude);
            jsonOriginPoint.put("Contact", setReceiverInfo(0, "contact"));
            jsonOriginPoint.put("Phone", setReceiverInfo(0, "phone"));

            return jsonOriginPoint;
        }

        /**
         * Uses the last entry, so with a single address origin and destination describe the same
         * place; receiver info is looked up at index size-1.
         */
        public JSONObject destinationToJson(ArrayList<Address> point) throws Exception {
            JSONObject jsonDestinationPoint = new JSONObject();
            jsonDestinationPoint.put("Name", point.get(point.size()-1).getDisplay());
            jsonDestinationPoint.put("Address", point.get(point.size()-1).getDisplay());
            jsonDestinationPoint.put("City", point.get(point.size()-1).getCountry());
            jsonDestinationPoint.put("Area", point.get(point.size()-1).getDistrict());
            jsonDestinationPoint.put("Street", point.get(point.size()-1).getStreet());
            jsonDestinationPoint.put("Floor", setReceiverInfo(point.size()-1, "floor"));
            jsonDestinationPoint.put("PostalCode", point.get(point.size()-1).getPostalCode());
            jsonDestinationPoint.put("Lat", point.get(point.size()-1).getLocation().latitude);
            jsonDestinationPoint.put("Lng", point.get(point.size()-1).getLocation().longitude);
            jsonDestinationPoint.put("Contact", setReceiverInfo(point.size()-1, "contact"));
            jsonDestinationPoint.put("Phone", setReceiverInfo(point.size()-1, "phone"));

            return jsonDestinationPoint;
        }

        /**
         * Covers indexes 1 to size-2 only. Example: four points give two midways taken from
         * indexes 1 and 2, with receiver info at those same indexes; two or fewer points give an
         * empty array.
         */
        public JSONArray midwaysToJson(ArrayList<Address> point) throws Exception {

            ArrayList<Address> waypointList = new ArrayList<>();
            if (point.size() > 2) {
                //get midways
                for (int i = 1; i < point.size() - 1; i++) {
                    Address midway = point.get(i);
                    waypointList.add(midway);
                }
            }

            JSONArray jsonWaypoints = new JSONArray();
            for (int i = 1; i < point.size() - 1; i++) {
                Address midway = point.get(i);
                JSONObject jsonMidway = new JSONObject();
                jsonMidway.put("Name", midway.getDisplay());
                jsonMidway.put("Address", midway.getDisplay());
                jsonMidway.put("City", midway.getCountry());
                jsonMidway.put("Area", midway.getDistrict());
                jsonMidway.put("Street", midway.getStreet());
                jsonMidway.put("Floor", setReceiverInfo(i, "floor"));
                jsonMidway.put("PostalCode", midway.getPostalCode());
                jsonMidway.put("Lat", midway.getLocation().latitude);
                jsonMidway.put("Lng", midway.getLocation().longitude);
                jsonMidway.put("Contact", setReceiverInfo(i, "contact"));
                jsonMidway.put("Phone", setReceiverInfo(i, "phone"));
                jsonWaypoints.put(jsonMidway);
            }

            return jsonWaypoints;
        }

        /**
         * Sends only the fee ids, in list order and with duplicates kept; no other BookingOtherFee
         * data goes into the body.
         */
        public JSONArray otherFeeToJson(ArrayList<BookingOtherFee> otherFee)
        {
            ArrayList<Integer> selectedId = new ArrayList<>();
            for(int i=0; i<otherFee.size(); i++)
                selectedId.add(otherFee.get(i).getId());

            JSONArray jsonSelected = new JSONArray();
            for(int id:selectedId)
                jsonSelected.put(id);

            return jsonSelected;
        }
    }

    /**
     * Data from a successful reply; also a non-static inner class. When built through the
     * five-argument constructor, alert is never null.
     */
    public class BookingResult
    {
        private boolean isOk;
        private String type;
        private int id;
        private String workOrderId;
        private Alert alert;

        public BookingResult() {
            isOk = false;
            type = "";
            id = 0;
            workOrderId = "";
            alert = null;
        }

        public BookingResult(boolean isOk, String type, int id, String workOrderId, JSONObject jsonAlert) throws JSONException {
            // Runs the defaulting constructor first, then overwrites every field from the reply.
            this();
            this.isOk = isOk;
            this.type = type;
            this.id = id;
            this.workOrderId = workOrderId;
            this.alert = new Alert(jsonAlert);
        }

        public boolean isOk() {
            return isOk;
        }

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public String getWorkOrderId() {
            return workOrderId;
        }

        public Alert getAlert() {
            return alert;
        }
    }

    /**
     * Static and Serializable, so it can be created without a DoBooking instance and serialised on
     * its own.
     */
    public static class Alert implements Serializable {
        private String message;
        private String buttonText;
        private String action;

        public Alert() {
            message = "";
            buttonText = "";
            action = "";
        }

        public Alert(JSONObject jsonAlert) throws JSONException {
            this();
            // A null object keeps all three texts as empty strings; keys absent inside a non-null
            // object also become empty through optString.
            if(jsonAlert != null)
            {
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
