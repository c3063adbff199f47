/*
 * The Request is turned into a JSON body containing the time, airport number, a drop-off address
 * object, the name, the user's phone, the passenger and three baggage counts, the PIN, and an
 * optional flight number and memo. It is posted from a background thread, and only the reply's
 * Status is kept. Address fields are mapped by addressToJson. The listener gets the Response on
 * the UI thread, or null after any failure while building, sending or parsing.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends the changed details of a B320 airport pickup booking (time, airport, drop-off, counts),
 * identified by its PIN. The listener gets the parsed reply, or null when the call or parsing
 * fails.
 */
public class DoAirportPickupB320 extends AsyncTask<DoAirportPickupB320.Request, Void, DoAirportPickupB320.Response> {
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public DoAirportPickupB320(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Request request = params[0];
            // An empty point list makes size() - 1 equal -1, so the get below throws and the
            // listener receives null. Points before the last one are never sent.
            JSONObject json = new JSONObject();
            json.put("DateTime", request.dateTime);
            json.put("Airport", request.airportNumber);
            // The last point is the drop-off.
            json.put("OffTaxi", addressToJson(request.point.get(request.point.size() - 1)));
            json.put("Name", request.name);
            json.put("Phone", app.getPhone());
            json.put("Passengers", request.passengers);
            json.put("LargeBaggage", request.largeBaggage);
            json.put("MediumBaggage", request.mediumBaggage);
            json.put("SmallBaggage", request.smallBaggage);
            json.put("Pin", request.pin);
            // null values leave the keys out
            json.put("FlightNumber", request.flightNumber);
            json.put("Memo", request.memo);

            conn.setUrl("https://booking-api.example/api/v8.0/airportpickupb320");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The reply must be a JSON object; anything else throws and ends as a null Response.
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
     * Name and Address both carry the display text. Null street, postal code or district values
     * drop their keys, because put with null removes a key. Lat and Lng come from getLocation(),
     * so an Address without a location throws here, and doInBackground turns that into a null
     * Response.
     */
    private JSONObject addressToJson(Address address) throws Exception {
        JSONObject json = new JSONObject();
        json.put("Name", address.getDisplay());
        json.put("Address", address.getDisplay());
        json.put("City", address.getCountry());
        json.put("Area", address.getDistrict());
        json.put("Street", address.getStreet());
        json.put("PostalCode", address.getPostalCode());
        json.put("Lat", address.getLocation().latitude);
        json.put("Lng", address.getLocation().longitude);
        return json;
    }

    public class Request {
        private String dateTime;
        private int airportNumber;
        private ArrayList<Address> point;
        private String name;
        private int passengers;
        private int largeBaggage;
        private int mediumBaggage;
        private int smallBaggage;
        private String pin;
        private String flightNumber;
        private String memo;

        /**
         * dateTime is "yyyy-MM-dd'T'HH:mm:ss"; point must hold at least one Address with a
         * location.
         */
        public Request(String dateTime, int airportNumber, ArrayList<Address> point, String name,
                       int passengers, int largeBaggage, int mediumBaggage, int smallBaggage,
                       String pin, String flightNumber, String memo) {
            this.dateTime = dateTime;
            this.airportNumber = airportNumber;
            this.point = point;
            this.name = name;
            this.passengers = passengers;
            this.largeBaggage = largeBaggage;
            this.mediumBaggage = mediumBaggage;
            this.smallBaggage = smallBaggage;
            this.pin = pin;
            this.flightNumber = flightNumber;
            this.memo = memo;
        }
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
