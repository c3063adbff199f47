/*
 * Holds the booking options offered for one booking type, built from a booking setting JSON object
 * plus a separate payment method array and a partner flag. The constructor reads the scalar
 * settings, then turns the car type, tour hour, extra fee, drop-off, pickup, payment method and
 * message template arrays into lists. Each of these lists stays null when its array is empty,
 * rather than becoming an empty list. Getters hand out the stored lists directly. The inner
 * classes APUOnCarLocation and APURentCarInfo parse airport-related details, and only
 * APURentCarInfo is built here.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSetting implements Serializable {

    /**
     * Booking kind names; BOOKING_AIRPORT_GENERAL equals "General", the default type of
     * BookingRemind.
     */
    public static final String BOOKING_AIRPORT_SEE_OFF = "AirportSeeOff";
    public static final String BOOKING_AIRPORT_PICK_UP = "AirportPickUp";
    public static final String BOOKING_AIRPORT_TOUR = "Tour";
    public static final String BOOKING_AIRPORT_TOUR_LIST = "TourList";
    public static final String BOOKING_AIRPORT_GENERAL = "General";
    public static final String BOOKING_AIRPORT_DELIVERY = "Delivery";

    private String types = "";
    private String name = "";
    private Boolean displayHour = false;
    /**
     * The default 2 holds only for the no-arg constructor; the JSON constructor sets 0 when
     * "MidwaysCount" is absent.
     */
    private int midWaysCount = 2;
    /**
     * Never filled from JSON; set only through setAirportPickupList.
     */
    private ArrayList<Address> airportPickupList = null;
    private ArrayList<Address> onLocation = null;
    private ArrayList<Address> offLocation = null;
    private ArrayList<BookingCarType> carTypes = null;
    private ArrayList<BookingOtherFee> otherFees = null;
    private ArrayList<BookingHours> hours = null;
    /**
     * null only with the no-arg constructor; the JSON constructor stores "" when
     * "DeliverySizeNote" is absent.
     */
    private String deliveryNote = null;
    private boolean partner = false;
    private boolean showPartnerRoute = false;

    private ArrayList<PayMethod> payMethod = null;

    private APURentCarInfo apuRentCarInfo = null;

    private ArrayList<String> msgTemplate = null;

    public BookingSetting() {

    }

    /**
     * Requires "CarType", "OtherFee" and "OffLocation" to be present as arrays and payMethodJA to
     * be non-null, since their lengths are read without a null check. The JSONException comes from
     * getJSONObject on an "OtherFee", "OffLocation" or "OnLocation" entry that is not an object.
     */
    public BookingSetting(JSONObject bookingSettingJo,boolean partner,JSONArray payMethodJA) throws JSONException {
        this();

        this.types = bookingSettingJo.optString("Type");
        this.name = bookingSettingJo.optString("Name");
        this.displayHour = bookingSettingJo.optBoolean("DisplayHour");
        this.midWaysCount = bookingSettingJo.optInt("MidwaysCount");
        this.deliveryNote = bookingSettingJo.optString("DeliverySizeNote");
        this.partner = partner;
        // Kept apart from partner; isShowPartnerRoute combines the two.
        this.showPartnerRoute = bookingSettingJo.optBoolean("IsRoute", false);
        JSONArray carTypeArray = bookingSettingJo.optJSONArray("CarType");
        // An empty array leaves carTypes null, not an empty list, so callers of getCarType must
        // handle null.
        if (carTypeArray.length() > 0) {
            carTypes = new ArrayList<>();
            for (int i=0; i<carTypeArray.length(); i++) {
                JSONObject jo = carTypeArray.optJSONObject(i);
                BookingCarType bookingCarType = new BookingCarType(jo);
                carTypes.add(bookingCarType);
            }
        }
        // Tour hours are optional: an absent or an empty array both leave hours null.
        JSONArray tourHoursArray = bookingSettingJo.optJSONArray("TourHoursList");
        if(tourHoursArray != null) {
            if(tourHoursArray.length() > 0) {
                hours = new ArrayList<>();
                for (int i = 0; i < tourHoursArray.length(); i++) {
                    JSONObject jo = tourHoursArray.optJSONObject(i);
                    BookingHours bookinghours = new BookingHours(jo);
                    hours.add(bookinghours);
                }
            }
        }

        JSONArray otherFeeArray = bookingSettingJo.optJSONArray("OtherFee");
        if (otherFeeArray.length() > 0) {
            otherFees = new ArrayList<>();
            for (int i = 0; i < otherFeeArray.length(); i++) {
                BookingOtherFee bookingOtherFee = new BookingOtherFee(otherFeeArray.getJSONObject(i));
                otherFees.add(bookingOtherFee);
            }
        }

        JSONArray offLocationArray = bookingSettingJo.optJSONArray("OffLocation");
        if (offLocationArray.length() > 0) {
            offLocation = new ArrayList<>();
            for (int i = 0; i < offLocationArray.length(); i++) {

                // Coordinates default to 0 when missing. "Name" is passed as both first and fourth
                // argument, and the last argument is "", where APUOnCarLocation passes "CarType".
                offLocation.add(
                        new Address(
                                offLocationArray.getJSONObject(i).optString("Name"),
                                offLocationArray.getJSONObject(i).optString("Address"),
                                new LatLng(offLocationArray.getJSONObject(i).optDouble("Latitude",0), offLocationArray.getJSONObject(i).optDouble("Longitude",0)),

                                offLocationArray.getJSONObject(i).optString("Name"),
                                offLocationArray.getJSONObject(i).optString("PostalCode"),
                                offLocationArray.getJSONObject(i).optString("Area1"),
                                offLocationArray.getJSONObject(i).optString("Area2"),
                                ""
                        )
                );
            }
        }

        // Pickup points, read like the drop-off points; absent or empty leaves the list null.
        JSONArray onLocationArray = bookingSettingJo.optJSONArray("OnLocation");
        if (onLocationArray != null && onLocationArray.length() > 0) {
            onLocation = new ArrayList<>();
            for (int i = 0; i < onLocationArray.length(); i++) {
                JSONObject jo = onLocationArray.getJSONObject(i);
                onLocation.add(new Address(jo.optString("Name"), jo.optString("Address"),
                        new LatLng(jo.optDouble("Latitude", 0), jo.optDouble("Longitude", 0)),
                        jo.optString("Name"), jo.optString("PostalCode"), jo.optString("Area1"), jo.optString("Area2"), ""));
            }
        }

        // Each PayMethod receives its position in the array along with its JSON entry; an entry
        // that is not an object is passed as null.
        if(payMethodJA.length() > 0){
            payMethod = new ArrayList<>();
            for(int i = 0; i < payMethodJA.length(); i++){
                PayMethod e = new PayMethod(i,payMethodJA.optJSONObject(i));
                payMethod.add(e);
            }
        }

        // has() is also true for a JSON null value, which optJSONObject turns into null;
        // APURentCarInfo then calls optString on it, so the value must be an object whenever the
        // key is present.
        if(bookingSettingJo.has("APURentCarInfo")){
            JSONObject apuRentCarInfoJo = bookingSettingJo.optJSONObject("APURentCarInfo");

            apuRentCarInfo = new APURentCarInfo(apuRentCarInfoJo);
        }

        // Optional like the tour hours: absent or empty leaves msgTemplate null, and entries that
        // are not strings are stored in their text form by optString.
        JSONArray msgTemplateJA = bookingSettingJo.optJSONArray("MsgTemplate");
        if (msgTemplateJA != null && msgTemplateJA.length() > 0) {
            msgTemplate = new ArrayList<>();
            for(int i = 0; i < msgTemplateJA.length(); i++){
                String template = msgTemplateJA.optString(i);

                msgTemplate.add(template);
            }
        }
    }

    public ArrayList<BookingCarType> getCarType() {
        return this.carTypes;
    }

    public ArrayList<BookingHours> getHours() {
        return this.hours;
    }


    public String getName() {
        return name;
    }

    public Boolean getDisplayHour() {
        return displayHour;
    }

    public int getMidWaysCount() {
        return midWaysCount;
    }

    public ArrayList<BookingOtherFee> getOtherFees() {
        return otherFees;
    }

    public String getTypes() {
        return types;
    }

    public void setAirportPickupList(ArrayList<Address> airportPickupList) {
        this.airportPickupList = airportPickupList;
    }

    public ArrayList<Address> getAirportPickupList() {
        return airportPickupList;
    }

    public ArrayList<Address> getOnLocation() {
        return onLocation;
    }

    public ArrayList<Address> getOffLocation() {
        return offLocation;
    }

    public String getDeliveryNote() {
        return deliveryNote;
    }

    public boolean isPartner() {
        return partner;
    }

    /**
     * True only when both flags hold: "IsRoute" true with partner false gives false.
     */
    public boolean isShowPartnerRoute() {
        return partner && showPartnerRoute;
    }

    public ArrayList<PayMethod> getPayMethod() {
        return payMethod;
    }

    public APURentCarInfo getApuRentCarInfo() {
        return apuRentCarInfo;
    }

    public ArrayList<String> getMsgTemplate() {
        return msgTemplate;
    }

    /**
     * An inner class, so it holds a reference to a BookingSetting; it is not built anywhere in
     * this class.
     */
    public class APUOnCarLocation implements Serializable {
        private String airportName = "";
        private ArrayList<Address> location = null;

        public APUOnCarLocation() {

        }

        public APUOnCarLocation(JSONObject jsonObject) {
            this();

            this.airportName = jsonObject.optString("AirportName");
            JSONArray jsonArray = jsonObject.optJSONArray("Location");
            // An entry that fails with a JSONException is skipped after its stack trace is
            // printed, so location can be shorter than the array, or empty; an absent or empty
            // array leaves location null.
            if (jsonArray != null && jsonArray.length() > 0) {
                ArrayList tempArr = new ArrayList<Address>();
                for (int i=0; i<jsonArray.length(); i++) {
                    try {
                        Address address = new Address(
                                jsonArray.getJSONObject(i).optString("Name"),
                                jsonArray.getJSONObject(i).optString("Address"),
                                new LatLng(jsonArray.getJSONObject(i).optDouble("Latitude",0),jsonArray.getJSONObject(i).optDouble("Longitude",0)),
                                jsonArray.getJSONObject(i).optString("Name"),
                                jsonArray.getJSONObject(i).optString("PostalCode"),
                                jsonArray.getJSONObject(i).optString("Area1"),
                                jsonArray.getJSONObject(i).optString("Area2"),
                                jsonArray.getJSONObject(i).optString("CarType"));
                        tempArr.add(address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                location = tempArr;
            }
        }

        public String getAirportName() {
            return airportName;
        }

        public ArrayList<Address> getLocation() {
            return location;
        }
    }

    /**
     * Also an inner class, serialized together with its BookingSetting; each field is "" when its
     * key is missing.
     */
    public class APURentCarInfo implements Serializable {

        private String passengerId;
        private String termContent;

        // Link the user can open to look up flight times
        private String flightTimeLink;

        public APURentCarInfo(JSONObject jsonObject) {
            this.passengerId = jsonObject.optString("PassengerID");
            this.termContent = jsonObject.optString("TermContent");
            this.flightTimeLink = jsonObject.optString("FlightTimeLink");
        }

        public String getPassengerId() {
            return passengerId;
        }

        public String getTermContent() {
            return termContent;
        }

        public String getFlightTimeLink() {
            return flightTimeLink;
        }
    }


}
