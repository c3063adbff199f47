/*
 * Holds one booking as shown to the passenger, built either from a server JSON object or from a
 * few known values. The JSON constructor fills an ordered route list along with contact, driver,
 * payment, airport pickup and luggage fields; isExExpired comes from the caller's argument, not
 * from the JSON. Most getters return stored values. The exceptions: getDate and getCreateTime
 * reformat their timestamp and store the result back, and getOtherFees joins the fee lines into
 * one string.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingState implements Serializable {

    private int id;
    private String date;
    private String state;
    private String carNo;
    private String mvpn;
    private String drvName;
    private String drvPhone;
    private ArrayList<Address> point;
    private String memo;
    private String type;
    private String typeString;
    private String name;
    private String phone;
    private String callPhone;
    private String email;
    private String carType;
    private int passengers;
    private int baggage;
    private ArrayList<String> otherFees;
    private int cash;
    private String createTime;
    private String contact;
    private String serviceContact;
    private String inTime;
    private int discount;
    private String useTimeString;
    private String stateTimeString;
    private boolean isExExpired;
    private boolean isDisplayCancel;
    private String pickupTimeString;
    private ArrayList<SignBillPictures> signBillPictures;
    // 機場接機
    private boolean airport, complete, dispose, expired;
    private String pin = "", pickupType = "", payStatus = "", amt = "", checkInTime = "", cancelTime = "", guideUrl = "";
    private int passengersNumber, largeLug, midLug, smallLug, payUI;


    /**
     * Fields declared with initial values, such as pin, pickupType and payStatus, keep those
     * values. The route, fee and picture lists start null, so getOrigin and getDestination throw
     * on an object built only here.
     */
    public BookingState() {
        this.id = 0;
        this.date = "0";
        this.state = "";
        this.stateTimeString ="";
        this.carNo = "";
        this.mvpn = "";
        this.drvName = "";
        this.drvPhone = "";
        this.point = null;
        this.memo = "";
        this.type = "";
        this.typeString = "";
        this.name = "";
        this.phone = "";
        this.callPhone = "";
        this.email = "";
        this.carType = "";
        this.passengers = 0;
        this.baggage = 0;
        this.otherFees = null;
        this.cash = 0;
        this.createTime = "";
        this.contact = "";
        this.serviceContact = "";
        this.inTime = "";
        this.discount = 0;
        this.useTimeString = "";
        this.isExExpired = false;
        this.isDisplayCancel = false;
        this.pickupTimeString = "";
        this.signBillPictures = null;

    }


    /**
     * Keeps the given route list itself, not a copy. It stores useTime in date, which getDate will
     * try to parse with the pattern yyyy-MM-dd'T'HH:mm:ss.
     */
    public BookingState(int id, String name, ArrayList<Address> points, String useTime, String createTime, String state) {
        this();

        this.id = id;
        this.name = name;
        this.point = points;
        this.date = useTime;
        this.createTime = createTime;
        this.state = state;
    }


    public BookingState(JSONObject data , boolean isExExpired) throws JSONException {

        this();

        this.id = data.optInt("Id");
        this.type = data.optString("OrderType");
        this.typeString = data.optString("TypeString");
        this.date = data.optString("UseTime");

        // Route order is fixed: index 0 is the on location, then each midway in array order, then
        // the off location last; getOrigin and getDestination rely on this order. With two midways
        // the list has four entries and the destination is index 3.
        this.point = new ArrayList<Address>();
        this.point.add(new Address(data.optString("OnLocation"), new LatLng(0, 0)));


        JSONArray PointArray = data.optJSONArray("Midways");
        if (PointArray != null) {
            for (int i = 0; i < PointArray.length(); i++) {
                // Each midway element is turned into text with toString, so a non-string element
                // becomes its JSON text.
                this.point.add(new Address(PointArray.get(i).toString(), new LatLng(0, 0)));
            }
        }


        // optString never returns null, so this test always passes and the inner choice always
        // takes its first branch. The off location is therefore always appended, as empty text
        // when absent, and the list holds at least two points.
        if (data.optString("OffLocation") != null) {
            this.point.add(
                    data.optString("OffLocation") != null ? new Address(data.optString("OffLocation"), new LatLng(0, 0)) : new Address("", new LatLng(0, 0)));
        }

        this.name = data.optString("User");
        this.phone = data.optString("Phone");
        this.callPhone = data.optString("CallPhone");
        this.email = data.optString("Email");
        this.carType = data.optString("CarType");
        this.cash = data.optInt("Cash");
        this.passengers = data.optInt("Passengers");
        this.baggage = data.optInt("Baggage");
        this.createTime = data.optString("CreateTime");
        this.state = data.optString("State");
        this.stateTimeString = data.optString("StateTimeString");
        this.carNo = data.optString("CarId");
        this.mvpn = data.optString("MVPN");
        this.drvName = data.optString("DriverName");
        this.drvPhone = data.optString("DriverPhone");
        this.contact = data.optString("CustomerServicePhone");
        this.memo = data.optString("Memo");

        this.serviceContact = data.optString("ServiceContact");
        // The explicit "" default matches what optString returns anyway.
        this.inTime = data.optString("InTime" , "");
        this.discount = data.optInt("Discount");
        this.useTimeString = data.optString("UseTimeString");
        this.isExExpired = isExExpired;
        this.isDisplayCancel = data.optBoolean("DisplayCancel");
        this.airport = data.optBoolean("Airport");
        this.complete = data.optBoolean("Complete");
        this.dispose = data.optBoolean("Dispose");
        this.expired = data.optBoolean("Expired");
        this.pin = data.optString("Pin");
        this.pickupType = data.optString("PickupType");
        this.passengersNumber = data.optInt("PassengersNumber");
        this.largeLug = data.optInt("LargeLug");
        this.midLug = data.optInt("MidLug");
        this.smallLug = data.optInt("SmallLug");
        this.payUI = data.optInt("PayUI");
        this.payStatus = data.optString("PayStatus");
        this.amt = data.optString("Amt");
        this.checkInTime = data.optString("CheckInTime");
        this.cancelTime = data.optString("CancelTime");
        this.guideUrl = data.optString("GuideUrl");

        // otherFees is assigned inside the loop, so a missing key and an empty "OtherFee" array
        // both leave it null. With elements, it holds each element's toString text.
        ArrayList<String> arrayList = new ArrayList<String>();

        if (data.optJSONArray("OtherFee") != null) {
            for (int i = 0; i < data.optJSONArray("OtherFee").length(); i++) {
                arrayList.add(data.optJSONArray("OtherFee").get(i).toString());
                this.otherFees = arrayList;
                }

            } else {
                this.otherFees = null;
            }
            this.pickupTimeString = data.optString("PickupTimeString");

            // signBillPictures is likewise set only inside the loop and stays null for a missing
            // or empty array. getJSONObject throws JSONException on a non-object element, which
            // aborts the constructor.
            ArrayList<SignBillPictures> signBillPictures = new ArrayList<SignBillPictures>();

            JSONArray ImageArray = data.optJSONArray("SignbillPictures");
            if (ImageArray != null && ImageArray.length() > 0) {
             for (int i=0; i < ImageArray.length(); i++){
                  signBillPictures.add(new SignBillPictures(ImageArray.getJSONObject(i)));
                  this.signBillPictures = signBillPictures;
             }
            }
    }


    public int getBookingId() {
        return id;
    }


    /**
     * Parses the stored text with yyyy-MM-dd'T'HH:mm:ss and rewrites it as yyyy/MM/dd HH:mm,
     * dropping the seconds; both formats use the default time zone, so the clock time does not
     * shift. parse(String) needs only a leading match, so trailing text such as fractional seconds
     * is ignored. The result is written back into date, so a later call finds text that no longer
     * matches: the parse throws ParseException, the trace is printed and the stored text is
     * returned unchanged. The default "0" takes the same path.
     */
    public String getDate() {

            DateFormat   sdf0      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            DateFormat   sdf        = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            try {
                this.date = sdf.format(sdf0.parse(this.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }


        return date;
    }


    public String getState() {
        return state;
    }

    public String getCarNo() {
        return carNo;
    }

    public String getMvpn() {
        return mvpn;
    }

    public String getDrvName() {
        return drvName;
    }

    public String getDrvPhone() {
        return drvPhone;
    }

    public ArrayList<Address> getPoint() {
        return point;
    }

    /**
     * Returns index 0, the on location. This throws when point is null or empty, so it needs an
     * object from the JSON constructor or a non-empty list.
     */
    public Address getOrigin() {
        return point.get(0);
    }

    /**
     * Returns the last entry, which is the off location for JSON-built objects. With a one-point
     * list it returns that same point.
     */
    public Address getDestination() {
        return point.get(point.size() - 1);
    }

    public String getMemo() {
        return memo;
    }

    public String getType() {
        return type;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public String getEmail() {
        return email;
    }

    public String getCarType(){return carType;}

    public int getPassengers() {
        return passengers;
    }

    public int getBaggage() {
        return baggage;
    }


    /**
     * Joins the fees with "\n" between them and none after the last, so ["A", "B"] gives "A\nB".
     * Returns null when otherFees is null.
     */
    public String getOtherFees() {

        StringBuilder stringBuilder = new StringBuilder();
        if (otherFees != null){

            for (int i = 0; i < otherFees.size(); i++) {

                stringBuilder.append(otherFees.get(i));

                if (i != otherFees.size() - 1) {
                    stringBuilder.append("\n");
                }
            }

        return String.valueOf(stringBuilder);

        }
        return null;
    }


    public int getCash() {
        return cash;
    }

    /**
     * Performs the same in-place conversion as getDate on createTime. The first successful call
     * rewrites the stored value, and later calls hit ParseException and return it already
     * formatted.
     */
    public String getCreateTime() {

        DateFormat sdf0      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        DateFormat sdf        = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        try {
            this.createTime = sdf.format(sdf0.parse(this.createTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return createTime;
    }

    public String getContact() {
        return contact;
    }

    public String getServiceContact() {
        return serviceContact;
    }

    public String getInTime() {
        return inTime;
    }

    public int getDiscount() {
        return discount;
    }

    public String getUseTimeString() {
        return useTimeString;
    }

    public boolean isExExpired() {
        return isExExpired;
    }

    public boolean isDisplayCancel() {
        return isDisplayCancel;

    }

    public String getStateTimeString() {
        return stateTimeString;
    }

    public String getPickupTimeString() {return  pickupTimeString; }

    public ArrayList<SignBillPictures> getSignBillPictures() {
        return signBillPictures;
    }

    public boolean isAirport() { return airport; }
    public boolean isComplete() { return complete; }
    public boolean isDispose() { return dispose; }
    public boolean isExpired() { return expired; }
    public String getPin() { return pin; }
    /** Airport terminal, "1" or "2". */
    public String getPickupType() { return pickupType; }
    public int getPassengersNumber() { return passengersNumber; }
    public int getLargeLug() { return largeLug; }
    public int getMidLug() { return midLug; }
    public int getSmallLug() { return smallLug; }
    /** 0 means cash. */
    public int getPayUI() { return payUI; }
    /** "OK" or "ERR" once paid. */
    public String getPayStatus() { return payStatus; }
    public String getAmt() { return amt; }
    public String getCheckInTime() { return checkInTime; }
    public String getCancelTime() { return cancelTime; }
    public String getGuideUrl() { return guideUrl; }
}
