/*
 * Asks the booking service for an estimate for a planned booking and hands the result to a
 * listener. The caller builds a Request and passes it to execute. doInBackground turns it into one
 * JSON body and posts it. The Request helpers render the first point as pickup, the last point as
 * drop-off and any points in between as midway stops. Receiver name, phone and floor for each stop
 * come from the Request's map, keyed by the stop's index in the point list.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingEstimate;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookingEstimate extends AsyncTask<GetBookingEstimate.Request, Void, BookingEstimate> {

    private TaxiApp app;
    private OnTaskCompleted<BookingEstimate> listener;

    public GetBookingEstimate(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected BookingEstimate doInBackground(Request... requests) {
        final HttpConnection conn = new HttpConnection();
        try {
            Request req = requests[0];
            JSONObject obj = new JSONObject();
            obj.put("Type", req.type);
            obj.put("DateTime", req.date);
            obj.put("InTime", req.inTime);
            // All three helpers read req.point and the same receiver map, so the indexes line up.
            // With four points, index 0 is the pickup, 1 and 2 are midways, and 3 is the drop-off.
            obj.put("OnTaxi", req.originToJson(req.point));
            obj.put("Midways", req.midwaysToJson(req.point));
            obj.put("OffTaxi", req.destinationToJson(req.point));
            obj.put("Hours", req.hours);
            obj.put("Name", req.name);
            obj.put("Phone", req.phone);
            obj.put("CallPhone", req.phone);
            obj.put("Memo", req.memo);
            obj.put("Passengers", req.passengers);
            obj.put("Baggage", req.baggage);
            obj.put("CarTypeId", req.carTypeId);
            obj.put("OtherFeeList", req.otherFeeToJson(req.otherFees));
            obj.put("Class", req.appCategory);
            obj.put("Platform", "Android");
            obj.put("Source", req.source);

            String url = "https://booking-api.cabservice.example/api/v5.0/estimate";
            conn.setUrl(url);
                conn.post(obj.toString(), HttpConnection.MEDIA_TYPE_JSON);
            // The body is parsed before the status is checked, so a reply that is not JSON throws
            // and ends in null whatever the status.
            final JSONObject result = new JSONObject(conn.getResponseData());
            if (conn.getResponseCode() == 200) {
                return new BookingEstimate(result);
            } else if (conn.getResponseCode() == 400){
                if (result.optString("Msg").length() > 0){
                    BookingEstimate bookingEstimate = new BookingEstimate();
                    bookingEstimate.setStatus("Err");
                    bookingEstimate.setMsg(result.optString("Msg"));
                    // optDouble returns NaN when EstHours is missing, and NaN > 0 is false, so a
                    // missing or non-positive value becomes 0. For example, 1.5 stays 1.5 and -2
                    // becomes 0.
                    bookingEstimate.setEstHours(result.optDouble("EstHours") > 0? result.optDouble("EstHours") : 0);
                    return bookingEstimate;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (final Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(BookingEstimate bookingEstimate) {
        super.onPostExecute(bookingEstimate);
        if (listener != null)
            listener.onTaskCompleted(bookingEstimate);
    }

    /**
     * Inner class, so it is created through a task instance as task.new Request(...). The point
     * list must hold at least one Address, because index 0 and the last index are read directly;
     * an empty list throws inside doInBackground and ends in null.
     */
    public class Request {
        private String type;
        private String date;
        private ArrayList<Address> point;
        private int hours;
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
         * Maps a point index to one string that packs name, phone and floor, which setReceiverInfo
         * splits on a separator character.
         */
        private HashMap<Integer, String> receiverInfoMap;

        public Request(String type, String date, ArrayList<Address> point, int hours,
                       String name, String phone, String memo, int passengers, int baggage, int carTypeId,
                       ArrayList<BookingOtherFee> otherFees, String source, String inTime, HashMap<Integer, String> receiverInfoMap) {
            this.type = type;
            this.date = date;
            this.point = point;
            this.hours = hours;
            this.name = name;
            this.phone = phone;
            this.memo = memo;
            this.passengers = passengers;
            this.baggage = baggage;
            this.carTypeId = carTypeId;
            this.otherFees = otherFees;
            this.source = source;
            // Sources 178, ftaxi, mtaxi, ataxi and 123 share the category "178". Any other source
            // leaves appCategory null, and a null source throws NullPointerException from the
            // switch.
            switch (source) {
                case "178":
                case "ftaxi":
                case "mtaxi":
                case "ataxi":
                case "123":
                    this.appCategory = "178";
                    break;
                case "173":
                    this.appCategory = "173";
                    break;
                case "168":
                    this.appCategory = "168";
                    break;
            }
            this.inTime = inTime;
            this.receiverInfoMap = receiverInfoMap;
        }

        /**
         * Returns the requested part of the receiver entry for a point index. "contact" gives the
         * name, "phone" the phone and "floor" the floor; each is empty when the index has no
         * non-empty entry or that part is absent. Any other key is returned unchanged.
         */
        private String setReceiverInfo(int index, String string) {
            String name = "";
            String phone = "";
            String floor = "";
            if (receiverInfoMap != null && receiverInfoMap.size() > 0) {
                for (Integer key : receiverInfoMap.keySet()) {
                    String rvInfo = receiverInfoMap.get(key);
                    if (key == index && rvInfo.length() > 0) {
                        // split drops trailing empty strings, so an entry of name and phone
                        // followed by an empty floor yields two parts, and the length checks turn
                        // the missing floor into "".
                        final String[] rvInfoTmp = rvInfo.split("\ufe31");
                        name = rvInfoTmp.length > 0 ? rvInfoTmp[0] : "";
                        phone = rvInfoTmp.length > 1 ? rvInfoTmp[1] : "";
                        floor = rvInfoTmp.length > 2 ? rvInfoTmp[2] : "";
                    }
                }
            }
            switch (string) {
                case "contact":
                    return name;
                case "phone":
                    return phone;
                case "floor":
                    return floor;

            }

            return string;
        }

        /**
         * Renders point 0 as the pickup, with receiver info from index 0. With a single point,
         * pickup and drop-off describe the same address.
         */
        public JSONObject originToJson(ArrayList<Address> point) throws Exception {
            JSONObject obj = new JSONObject();
            obj.put("Name", point.get(0).getDisplay());
            obj.put("Address", point.get(0).getDisplay());
            obj.put("City", point.get(0).getCountry());
            obj.put("Area", point.get(0).getDistrict());
            obj.put("Street", point.get(0).getStreet());
            obj.put("Floor", setReceiverInfo(0, "floor"));
            obj.put("PostalCode", point.get(0).getPostalCode());
            obj.put("Lat", point.get(0).getLocation().latitude);
            obj.put("Lng", point.get(0).getLocation().longitude);
            obj.put("Contact", setReceiverInfo(0, "contact"));
            obj.put("Phone", setReceiverInfo(0, "phone"));
            return obj;
        }

        /**
         * Renders the last point as the drop-off, and looks up its receiver info at that same last
         * index, so the map key must match the position in the list.
         */
        public JSONObject destinationToJson(ArrayList<Address> point) throws Exception {
            JSONObject obj = new JSONObject();
            obj.put("Name", point.get(point.size() - 1).getDisplay());
            obj.put("Address", point.get(point.size() - 1).getDisplay());
            obj.put("City", point.get(point.size() - 1).getCountry());
            obj.put("Area", point.get(point.size() - 1).getDistrict());
            obj.put("Street", point.get(point.size() - 1).getStreet());
            obj.put("Floor", setReceiverInfo(point.size() - 1, "floor"));
            obj.put("PostalCode", point.get(point.size() - 1).getPostalCode());
            obj.put("Lat", point.get(point.size() - 1).getLocation().latitude);
            obj.put("Lng", point.get(point.size() - 1).getLocation().longitude);
            obj.put("Contact", setReceiverInfo(point.size() - 1, "contact"));
            obj.put("Phone", setReceiverInfo(point.size() - 1, "phone"));
            return obj;
        }

        /**
         * Only the points strictly between first and last become midways. With two or fewer points
         * the loop runs zero times and an empty array is sent. Each midway uses its own list index
         * for receiver info.
         */
        public JSONArray midwaysToJson(ArrayList<Address> point) throws Exception {
            ArrayList<Address> midways = new ArrayList<>();
            if (point.size() > 2) {
                for (int i = 1; i < point.size() - 1; i++) {
                    midways.add(point.get(i));
                }
            }

            JSONArray arr = new JSONArray();
            for (int i = 1; i < point.size() - 1; i++) {
                Address data = point.get(i);
                JSONObject obj = new JSONObject();
                obj.put("Name", data.getDisplay());
                obj.put("Address", data.getDisplay());
                obj.put("City", data.getCountry());
                obj.put("Area", data.getDistrict());
                obj.put("Street", data.getStreet());
                obj.put("Floor", setReceiverInfo(i, "floor"));
                obj.put("PostalCode", data.getPostalCode());
                obj.put("Lat", data.getLocation().latitude);
                obj.put("Lng", data.getLocation().longitude);
                obj.put("Contact", setReceiverInfo(i, "contact"));
                obj.put("Phone", setReceiverInfo(i, "phone"));
                arr.put(obj);
            }
            return arr;
        }

        /**
         * Sends only the id of each selected extra fee, in list order; an empty list yields an
         * empty array.
         */
        public JSONArray otherFeeToJson(ArrayList<BookingOtherFee> other) {
            ArrayList<Integer> otherFee = new ArrayList<>();
            for (int i = 0; i < other.size(); i++) {
                otherFee.add(other.get(i).getId());
            }
            JSONArray arr = new JSONArray();
            for (Integer otherFees : otherFee) {
                arr.put(otherFees);
            }
            return arr;
        }

    }

}
