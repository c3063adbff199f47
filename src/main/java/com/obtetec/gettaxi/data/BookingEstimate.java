/*
 * Parses a booking fare estimate reply into display text lines, a button label, an alert label, a
 * stored price, discount and distance block, and an optional booking reminder. The JSON
 * constructor reads these parts in that order. msg is only filled through setMsg, and estHours
 * stays 0 until setEstHours is called. The inner classes are non-static, so serializing them also
 * writes the enclosing estimate. BookingContent and BookingRemind must be serializable as well for
 * serialization to succeed.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingEstimate implements Serializable {
    private String Status = "";
    /**
     * Stays null unless the reply has a Display object holding a TextArray; an empty TextArray
     * gives an empty list, not null.
     */
    private ArrayList<BookingContent> bookingContentList = null;
    private BookingEstimateButton bookingEstimateButton = null;
    private BookingEstimateAlert bookingEstimateAlert = null;
    private Storage storage = null;
    private BookingRemind bookingRemind = null;   // 依車資編號取回的預約內容
    private  String msg;
    private  double estHours = 0;           //預估時間 hr

    public BookingEstimate() {
        super();

    }

    public BookingEstimate(JSONObject jo) throws JSONException {
        this();
        Status = jo.optString("Status");
        ArrayList<BookingContent> bookingContents = new ArrayList<>();
        if(jo.optJSONObject("Display") != null) {
            JSONArray bookingContentjsonarray = jo.optJSONObject("Display").optJSONArray("TextArray");
            if (bookingContentjsonarray != null) {
                for (int i = 0; i < bookingContentjsonarray.length(); i++) {
                    // getJSONObject throws for a non-object entry, and the constructor passes the
                    // JSONException on, so one bad entry fails the whole estimate.
                    bookingContents.add(new BookingContent(bookingContentjsonarray.getJSONObject(i)));
                }
                this.bookingContentList = bookingContents;
            }
        }

        // When Button or Alert is missing, the wrapper is still created, but its displayString
        // stays null, so the matching getter returns null rather than "".
        bookingEstimateButton = new BookingEstimateButton(jo.optJSONObject("Button"));

        bookingEstimateAlert = new BookingEstimateAlert(jo.optJSONObject("Alert"));

        // Storage reads its JSON without a null check, so a reply lacking a Storage object makes
        // this constructor throw a NullPointerException.
        storage = new Storage(jo.optJSONObject("Storage"));

        if (jo.optJSONObject("BookingRemind") != null) {
            bookingRemind = new BookingRemind(jo.optJSONObject("BookingRemind"));
        }

        estHours = 0;
    }

    public BookingRemind getBookingRemind() {
        return bookingRemind;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    public String getStatus() {
        return Status;
    }

    public ArrayList<BookingContent> getBookingContentList() {
        return bookingContentList;
    }

    /**
     * An estimate made with the no-argument constructor has no button object, so calling this
     * throws a NullPointerException.
     */
    public String getBookingEstimateButtonString(){
        return bookingEstimateButton.getDisplayString();
    }

    public String getBookingEstimateAlertString(){
        return bookingEstimateAlert.getDisplayString();
    }

    public Storage getStorage() {
        return storage;
    }

    public class Storage implements Serializable {
        private int price = 0;
        private int discount = 0;
        private double distance = 0;

        private Storage() {
            super();
        }

        public Storage(JSONObject jsonObject) {
            this();
            // optInt gives 0 for a missing or non-numeric value, and Distance falls back to 0 the
            // same way.
            price = jsonObject.optInt("Price");
            discount = jsonObject.optInt("Discount");
            distance = jsonObject.optDouble("Distance", 0);

        }

        public int getPrice() {
            return price;
        }

        public int getDiscount() {
            return discount;
        }

        public double getDistance() {
            return distance;
        }
    }

    class BookingEstimateButton implements  Serializable{
        private String displayString;

        public BookingEstimateButton(JSONObject jso)throws JSONException
        {
            if (jso != null)
                displayString = jso.optString("DisplayString", "");
        }

        public String getDisplayString(){
            return displayString;
        }
    }

    class BookingEstimateAlert implements  Serializable{
        private String displayString;

        public BookingEstimateAlert(JSONObject jso)throws JSONException
        {
            if (jso != null)
                displayString = jso.optString("DisplayString", "");
        }

        public String getDisplayString(){
            return displayString;
        }
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setEstHours(double estHours) {
        this.estHours = estHours;
    }

    public double getEstHours() {
        return estHours;
    }
}
