/*
 * Turns one booking reminder JSON object from the API into a serializable Java object. The JSON
 * constructor reads each field once, reformats the needed and notify times into "yyyy/MM/dd
 * HH:mm", builds Address objects for the pickup, drop-off and midway stops, and accepts
 * alternative key names for some values. After construction the object is plain state, read and
 * changed through getters and setters. getNotifyTime also converts a value stored in API time form
 * on its first read. ButtonList holds the action buttons listed for a reminder.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingRemind implements Serializable {

    /**
     * Starts at -1 with the no-arg constructor; the JSON constructor's optInt turns a missing "Sn"
     * into 0 instead.
     */
    private int sn = -1;
    private String type = "General";
    private String neededTime = "";
    private String notifyTime = "";
    /**
     * Never read from JSON; stays null until setPoint is called.
     */
    private ArrayList<Address> point = null;
    private String onAddress = "";
    private String offAddress = "";
    private ArrayList<String> midwayAddress = null;
    private Address onLocation = null;
    private Address offLocation = null;
    private ArrayList<Address> midwayLocation = null;
    private int carType = 0;
    private int passengers = 0;
    private int baggage = 0;
    private ArrayList<Integer> otherFeeList = null;
    private String memo = "";
    private int tourSn = 0;
    private int tourHour = 0;
    private String status = "";
    private String name = "";
    private boolean isDone = false;
    private int bookingId = 0;
    private String alert = "";
    private ArrayList<ButtonList> buttonList = null;
    private String promoCode = "";

    /**
     * Like date below, set only through its setter and null until then.
     */
    private PayMethod selectedPaymethod = null;

    private Calendar date;

    public BookingRemind(){

    }

    /**
     * Values are read with opt* calls, so a missing key yields 0, "", false or null rather than an
     * exception; malformed midway or button entries, noted below, can still make it throw.
     */
    public BookingRemind(JSONObject remindObject) {
        this();
        this.sn = remindObject.optInt("Sn");
        this.type = remindObject.optString("Type");

        try {
            // API times arrive as "yyyy-MM-dd'T'HH:mm:ss" and are stored as "yyyy/MM/dd HH:mm", so
            // seconds are dropped: a time of 13:56:45 is kept as 13:56.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            SimpleDateFormat apiSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // A missing "NeededTime" becomes "", which fails to parse; the catch below then leaves
            // both neededTime and notifyTime at their "" defaults.
            Date dt = apiSdf.parse (remindObject.optString("NeededTime"));
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.MINUTE, 0);
            dt = cal.getTime();
            this.neededTime = sdf.format(dt);

            cal = Calendar.getInstance();
            // If NeededTime parses but a non-empty NotifyTime does not, neededTime is already set
            // and notifyTime stays "".
            if(remindObject.optString("NotifyTime").length() > 0){
                cal.setTime(apiSdf.parse(remindObject.optString("NotifyTime")));
                cal.add(Calendar.MINUTE, 0);
            }else {
                // Without an explicit notify time, remind 15 minutes before the booking
                cal.setTime(dt);
                // Calendar.add carries across hour and day boundaries: a booking at 00:10 gets a
                // reminder at 23:55 of the previous day.
                cal.add(Calendar.MINUTE, -15);
            }
            this.notifyTime = sdf.format(cal.getTime());
        } catch (Exception e) {

        }

        this.onAddress = remindObject.optString("OnAddress");
        this.offAddress = remindObject.optString("OffAddress");
        // Midway addresses become a list that is empty, never null, when the array is absent or
        // empty.
        JSONArray midwayAddressArray = remindObject.optJSONArray("MidwayAddress");
        ArrayList<String> tmpMidwayAddress = new ArrayList<>();
        if (midwayAddressArray != null && midwayAddressArray.length() > 0) {
            for (int i=0; i<midwayAddressArray.length(); i++) {
                tmpMidwayAddress.add(midwayAddressArray.optString(i));
            }
        }
        this.midwayAddress = tmpMidwayAddress;
        
        // The pickup point comes from "OnLocation" when that key exists, else from "OnTaxi"; if
        // the key exists but holds no object, "OnTaxi" is not tried and onLocation stays null.
        if(remindObject.has("OnLocation")) {
            JSONObject OnLocationJO = remindObject.optJSONObject("OnLocation");
            if(null != OnLocationJO) {
                try {
                    // The "Address" text is passed as both first and third argument, where the
                    // drop-off code passes "Name" third; any exception while building leaves
                    // onLocation null.
                    this.onLocation = new Address(OnLocationJO.optString("Address"), new LatLng(OnLocationJO.optDouble("Latitude"), OnLocationJO.optDouble("Longitude")), OnLocationJO.optString("Address"), OnLocationJO.optString("PostalCode"), OnLocationJO.optString("City"), OnLocationJO.optString("Area"));
                } catch (Exception e) {
                }
            }
        } else {
            JSONObject taxiJO = remindObject.optJSONObject("OnTaxi");
            if(null != taxiJO) {
                try {
                    this.onLocation = new Address(taxiJO.optString("Address"), new LatLng(taxiJO.optDouble("Latitude"), taxiJO.optDouble("Longitude")), taxiJO.optString("Address"),
                            taxiJO.optString("PostalCode"), taxiJO.optString("City"), taxiJO.optString("Area"));
                } catch (Exception e) {
                }
            }
        }
        
        // Same key fallback as the pickup point, from "OffLocation" to "OffTaxi".
        if(remindObject.has("OffLocation")){
            JSONObject OffLocationJO = remindObject.optJSONObject("OffLocation");
            if(null != OffLocationJO) {
                // optString renders a JSON null "Name" as the text "null", so a drop-off whose
                // name is null, or the literal text "null", leaves offLocation null.
                if(OffLocationJO.optString("Name").equals("null")){

                } else {
                    try {
                        this.offLocation = new Address(OffLocationJO.optString("Address"), new LatLng(OffLocationJO.optDouble("Latitude"), OffLocationJO.optDouble("Longitude")), OffLocationJO.optString("Name"), OffLocationJO.optString("PostalCode"), OffLocationJO.optString("City"), OffLocationJO.optString("Area"));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            JSONObject taxiJO = remindObject.optJSONObject("OffTaxi");
            if(null != taxiJO) {
                if(taxiJO.optString("Name").equals("null")){

                } else {
                    try {
                        this.offLocation = new Address(taxiJO.optString("Address"), new LatLng(taxiJO.optDouble("Latitude"), taxiJO.optDouble("Longitude")), taxiJO.optString("Name"),
                                taxiJO.optString("PostalCode"), taxiJO.optString("City"), taxiJO.optString("Area"));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Each midway entry must be a JSON object: otherwise optJSONObject(i) returns null and the
        // call on it throws out of the constructor, as this loop has no catch. There is no "null"
        // name check here, unlike the drop-off point.
        JSONArray mlist = remindObject.optJSONArray("MidwayLocation");
        ArrayList<Address> midwayLocation = new ArrayList<>();
        if (mlist != null && mlist.length() > 0) {
            for (int i=0; i<mlist.length(); i++) {
                midwayLocation.add(new Address(mlist.optJSONObject(i).optString("Address"), new LatLng(mlist.optJSONObject(i).optDouble("Latitude"), mlist.optJSONObject(i).optDouble("Longitude")), mlist.optJSONObject(i).optString("Name"), mlist.optJSONObject(i).optString("PostalCode"), mlist.optJSONObject(i).optString("City"), mlist.optJSONObject(i).optString("Area")));
            }
        }
        this.midwayLocation = midwayLocation;
        // Reads "CarType" when present, otherwise "CarTypeId"; with neither, carType is 0.
        this.carType = remindObject.optInt(!remindObject.has("CarType")?"CarTypeId":"CarType");
        this.passengers = remindObject.optInt("Passengers");
        this.baggage = remindObject.optInt("Baggage");

        // Fee entries that are not numbers become 0 through optInt; an absent array gives an empty
        // list.
        JSONArray otherFeeArray = remindObject.optJSONArray("OtherFeeList");
        ArrayList<Integer> tmpOtherFee = new ArrayList<>();
        if (otherFeeArray != null && otherFeeArray.length() > 0) {
            for (int i=0; i<otherFeeArray.length(); i++) {
                tmpOtherFee.add(otherFeeArray.optInt(i));
            }
        }
        this.otherFeeList = tmpOtherFee;

        this.memo = remindObject.optString("Memo");
        this.tourSn = remindObject.optInt("TourSn");
        // Reads "TourHour" when present, otherwise "Hours"; with neither, tourHour is 0.
        this.tourHour = remindObject.optInt(!remindObject.has("TourHour")?"Hours":"TourHour");
        this.status = remindObject.optString("Status");
        this.name = remindObject.optString("Name");
        this.isDone = remindObject.optBoolean("IsDone");
        // The booking id comes from the "Id" key, separate from "Sn".
        this.bookingId = remindObject.optInt("Id");
        this.alert = remindObject.optString("Alert");

        // Each button entry must be a JSON object, since ButtonList reads from it without a null
        // check; an absent array gives an empty list.
        JSONArray otherButtonArray = remindObject.optJSONArray("ButtonList");
        ArrayList<ButtonList> tempButtonList = new ArrayList<>();
        if (otherButtonArray != null && otherButtonArray.length() > 0) {
            for (int i=0; i<otherButtonArray.length(); i++) {
                tempButtonList.add(new ButtonList(otherButtonArray.optJSONObject(i)));
            }
        }
        this.buttonList = tempButtonList;
        // This key is read in lower camel case, unlike the other keys.
        this.promoCode = remindObject.optString("promoCode");
        
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getSn() {
        return sn;
    }

    public String getNeededTime() {
        return neededTime;
    }

    public void setNotifyTime(String notifyTime) {
        this.notifyTime = notifyTime;
    }

    /**
     * A value still in API form, such as one passed to setNotifyTime, is converted to "yyyy/MM/dd
     * HH:mm" and stored back. Later calls then return it unchanged. A value that does not parse is
     * returned as it is.
     */
    public String getNotifyTime() {
        // Only the API format contains a "T", so a value already converted, or any other value
        // without one, skips the parsing.
        if(notifyTime.contains("T")){
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            DateFormat targetFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            Date date = null;
            try {
                date = originalFormat.parse(notifyTime);
                String formattedDate = targetFormat.format(date);
                notifyTime = formattedDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return notifyTime;
    }

    public void setOnLocation(Address onLocation) {
        this.onLocation = onLocation;
    }

    public Address getOnLocation() {
        return onLocation;
    }

    public void setOffLocation(Address offLocation) {
        this.offLocation = offLocation;
    }

    public Address getOffLocation() {
        return offLocation;
    }

    /**
     * Builds a new list on every call from the display text of each midway Address, not from the
     * "MidwayAddress" strings read from JSON. With midwayLocation null or empty it returns an
     * empty list, and changes to the result do not reach this object.
     */
    public ArrayList<String> getMidwayAddress() {
        ArrayList<String> normalMidwayAddress = new ArrayList<>();
        if (midwayLocation != null && midwayLocation.size() > 0) {
            for (Address item:midwayLocation) {
                normalMidwayAddress.add(item.getDisplay());
            }
        }
        return normalMidwayAddress;
    }

    public void setMidwayLocation(ArrayList<Address> midwayLocation) {
        this.midwayLocation = midwayLocation;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this reminder.
     */
    public ArrayList<Address> getMidwayLocation() {
        return midwayLocation;
    }

    public int getCarType() {
        return carType;
    }
    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    /**
     * Counts come back as text; a missing "Passengers" key gives "0".
     */
    public String getPassengers() {
        return String.valueOf(passengers);
    }

    public String getBaggage() {
        return String.valueOf(baggage);
    }

    public void setBaggage(int baggage) {
        this.baggage = baggage;
    }

    public String getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public boolean isDone(){
        return isDone;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    public int getTourSn() {
        return tourSn;
    }

    public int getTourHour() {
        return tourHour;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list: empty rather than null after the JSON constructor, but null after
     * the no-arg constructor.
     */
    public ArrayList<Integer> getOtherFeeList() {
        return otherFeeList;
    }

    public int getBookingId() {
        return bookingId;
    }

    public String getAlert() {
        return alert;
    }

    /**
     * As with getOtherFeeList, null only when the no-arg constructor was used.
     */
    public ArrayList<ButtonList> getButtonList() {
        return buttonList;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setSelectedPaymethod(PayMethod selectedPaymethod) {
        this.selectedPaymethod = selectedPaymethod;
    }

    public PayMethod getSelectedPaymethod() {
        return selectedPaymethod;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }

    public void setPoint(ArrayList<Address> point) {
        this.point = point;
    }

    public ArrayList<Address> getPoint() {
        return point;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its BookingRemind, and
     * serializing a ButtonList also serializes that reminder. Missing "Action" or "Text" keys give
     * empty strings.
     */
    public class ButtonList implements Serializable {
        private String action = "";
        private String text = "";

        public ButtonList() {

        }

        public ButtonList(JSONObject jsonObject) {
            this.action = jsonObject.optString("Action");
            this.text = jsonObject.optString("Text");
        }

        public String getAction() {
            return action;
        }

        public String getText() {
            return text;
        }
    }

}
