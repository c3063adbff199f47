/*
 * Parses an order-state reply into a tree of display objects. One class serves both for a single
 * row (title, content, colours and an optional button) and for the whole reply, whose rows are
 * parsed recursively by the same constructor. A button may hold an alert whose own buttons are
 * again buttons, plus sign-bill entries that each list pictures. Reads use opt* calls, so absent
 * keys give empty text, zero, false or null rather than exceptions; within this file the only
 * throwing read is getJSONObject on a "TextArray" element. The button, sign-bill, picture and
 * alert classes are non-static inner classes, so each instance keeps a reference to its enclosing
 * object, and that object is serialized with it.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingOrderDetail implements Serializable {

    private String title;
    private String titleColor;
    private String content;
    private String memo;
    private String color;

    private BookingOrderDetailButton bookingOrderDetailButton;

    // Whole-order values, present when the object is built from an order-state reply's "Display"
    // object instead of one of its rows: the rows ("TextArray"), the order and its switches.
    private ArrayList<BookingOrderDetail> textArrayList;
    private OrderData orderData;
    private long lastDispatchTime;      // 剩餘派遣秒數
    private boolean cancelEnable, virtualDispatch, increaseDispatch, remind;

    /**
     * Content and memo start as the text "false". The JSON constructor overwrites every text field
     * with optString, which yields "" for an absent key, so only objects made by this constructor
     * alone keep "false".
     */
    public BookingOrderDetail() {
        this.title = "";
        this.titleColor = "";
        this.content = "false";
        this.memo = "false";
        this.color = "";

        this.bookingOrderDetailButton = null;
    }

    public BookingOrderDetail(JSONObject data) throws JSONException {
        this();

        title = data.optString("Title");
        titleColor = data.optString("TitleColor");
        content = data.optString("Content");
        memo = data.optString("Memo");
        color = data.optString("Color");
        // The button is built only when "Button" holds a JSON object; otherwise it stays null, so
        // callers of getBookingOrderDetailButton must check for null.
        if (data.optJSONObject("Button") != null)
            this.bookingOrderDetailButton = new BookingOrderDetailButton(data.optJSONObject("Button"));

        // Rows are parsed by this same constructor, so a row may carry its own "TextArray".
        // getJSONObject throws JSONException on a non-object element, which aborts the whole
        // reply. Without the key the list stays null, while an empty array gives an empty list.
        JSONArray textArray = data.optJSONArray("TextArray");
        if (textArray != null) {
            textArrayList = new ArrayList<>();
            for (int i = 0; i < textArray.length(); i++)
                textArrayList.add(new BookingOrderDetail(textArray.getJSONObject(i)));
        }
        // orderData stays null unless "OrderData" is an object. The count and switches below
        // default to 0 and false when their keys are absent.
        if (data.optJSONObject("OrderData") != null)
            orderData = new OrderData(data.optJSONObject("OrderData"));
        // optLong reads a whole number; a missing or non-numeric value gives 0.
        lastDispatchTime = data.optLong("LastDispatchTime");
        cancelEnable = data.optBoolean("CancelEnable");
        virtualDispatch = data.optBoolean("VirtualDispatch");
        increaseDispatch = data.optBoolean("IncreaseDispatch");
        remind = data.optBoolean("Remind");

    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getContent() {
        return content;
    }

    public String getMemo() {
        return memo;
    }

    public String getColor() {
        return color;
    }


    public BookingOrderDetailButton getBookingOrderDetailButton() {
        return bookingOrderDetailButton;
    }

    public ArrayList<BookingOrderDetail> getTextArrayList() { return textArrayList; }

    public OrderData getOrderData() { return orderData; }

    public long getLastDispatchTime() { return lastDispatchTime; }

    public boolean isCancelEnable() { return cancelEnable; }

    public boolean isVirtualDispatch() { return virtualDispatch; }

    public boolean isIncreaseDispatch() { return increaseDispatch; }

    public boolean isRemind() { return remind; }

    /**
     * The booking order itself. Addresses carry only their text.
     */
    public static class OrderData implements Serializable {
        /**
         * Every field except tipShow is final and assigned once in the constructor. tipShow is set
         * only when "TipShow" is an object and otherwise stays null.
         */
        private final String id, orderType, workId, bookWid, mvpn, carId, mid, idCardNumber, promoCode, state, useTime;
        private final int tip;
        private final boolean drvChatRoom;
        private final Address onAddress, offAddress;
        private TipShow tipShow;

        public OrderData(JSONObject data) {
            id = data.optString("Id");
            orderType = data.optString("OrderType");
            workId = data.optString("WorkId");
            bookWid = data.optString("BookWid");
            mvpn = data.optString("MVPN");
            carId = data.optString("CarId");
            mid = data.optString("Mid");
            idCardNumber = data.optString("IdCardNumber");
            promoCode = data.optString("PromoCode");
            state = data.optString("State");
            useTime = data.optString("UseTime");
            // Tip comes through optInt, so a missing or non-numeric value gives 0.
            tip = data.optInt("Tip");
            drvChatRoom = data.optBoolean("DrvChatRoom");
            onAddress = new Address(data.optString("OnAddress"), new LatLng(0, 0));
            offAddress = new Address(data.optString("OffAddress"), new LatLng(0, 0));
            if (data.optJSONObject("TipShow") != null)
                tipShow = new TipShow(data.optJSONObject("TipShow"));
        }

        public String getId() { return id; }
        public String getOrderType() { return orderType; }
        public String getWorkId() { return workId; }
        public String getBookWid() { return bookWid; }
        public String getMvpn() { return mvpn; }
        public String getCarId() { return carId; }
        public String getMid() { return mid; }
        public String getIdCardNumber() { return idCardNumber; }
        public String getPromoCode() { return promoCode; }
        public String getState() { return state; }
        public String getUseTime() { return useTime; }
        public int getTip() { return tip; }
        public boolean isDrvChatRoom() { return drvChatRoom; }
        public Address getOnAddress() { return onAddress; }
        public Address getOffAddress() { return offAddress; }
        /** Null when the order offers neither a tip nor a car-type change. */
        public TipShow getTipShow() { return tipShow; }
    }

    /**
     * The tip amounts or car types a waiting order may be raised with, and the prompt's texts.
     */
    public static class TipShow implements Serializable {
        private final String tipTitle, tipDesc;
        private ArrayList<Integer> tipList;
        private ArrayList<String> carTypeList;

        public TipShow(JSONObject data) {
            tipTitle = data.optString("TipTitle");
            tipDesc = data.optString("TipDesc");
            // tipList stays null when "TipList" is missing or is not an array. optInt turns each
            // non-numeric element into 0, so [50, "x"] becomes [50, 0].
            JSONArray tips = data.optJSONArray("TipList");
            if (tips != null) {
                tipList = new ArrayList<>();
                for (int i = 0; i < tips.length(); i++) tipList.add(tips.optInt(i));
            }
            // carTypeList follows the same rule: it stays null without an array, and optString
            // turns non-string elements into their text.
            JSONArray carTypes = data.optJSONArray("CarTypeList");
            if (carTypes != null) {
                carTypeList = new ArrayList<>();
                for (int i = 0; i < carTypes.length(); i++) carTypeList.add(carTypes.optString(i));
            }
        }

        public String getTipTitle() { return tipTitle; }
        public String getTipDesc() { return tipDesc; }
        public ArrayList<Integer> getTipList() { return tipList; }
        public ArrayList<String> getCarTypeList() { return carTypeList; }
    }

    /**
     * One choice of how long to keep dispatching: its label and its minutes.
     */
    public static class LastDispatchTime implements Serializable {
        private final String display;
        private final int minute;

        /**
         * Built directly from values rather than from JSON. Both fields are final, so an instance
         * never changes.
         */
        public LastDispatchTime(String display, int minute) {
            this.display = display;
            this.minute = minute;
        }

        public String getDisplay() { return display; }
        public int getMinute() { return minute; }
    }



    /**
     * As a non-static inner class, a button can only be created through an enclosing
     * BookingOrderDetail instance, as both the outer constructor and Alert do.
     */
    public class BookingOrderDetailButton implements Serializable {
        private String  display;
        private String  color;
        private String  action;
        private String  value;
        private Alert   alert;
        private ArrayList<BookingOrderDetailSignbill>   bookingOrderDetailSignBillList;


        public BookingOrderDetailButton() {
            this.display = "";
            this.color ="";
            this.action = "";
            this.value = "";
            this.alert = null;
            this.bookingOrderDetailSignBillList = null;
        }


        /**
         * A null data keeps every text empty and leaves alert and the sign-bill list null. A
         * non-null data always gets an Alert object and a list, even when their keys are absent.
         */
        public BookingOrderDetailButton(JSONObject data) throws JSONException {
            this();

            if (data != null) {
                display = data.optString("Display");
                color = data.optString("Color");
                action = data.optString("Action");
                value = data.optString("Value");
                // Alert accepts null, so a missing "Alert" still yields an Alert with message ""
                // and null buttons. getAlert is therefore non-null for any button parsed from
                // non-null data.
                alert = new Alert(data.optJSONObject("Alert"));

                JSONArray  SignbillArray = data.optJSONArray("Signbill");

                // The list is created before the check, so it is empty, not null, when "Signbill"
                // is missing or empty. A non-object element gives null from optJSONObject and
                // becomes an entry with empty status texts and a null picture list.
                bookingOrderDetailSignBillList = new ArrayList<>();
                if (SignbillArray != null && SignbillArray.length() > 0){
                   for (int i = 0; i < SignbillArray.length(); i++){
                       JSONObject object =  SignbillArray.optJSONObject(i);
                       bookingOrderDetailSignBillList.add(new BookingOrderDetailSignbill(object));
                   }

                }
            }
        }

        public String getDisplay () { return display; }

        public String getColor () { return color; }

        public String getAction () { return action; }

        public String getValue () { return value; }

        public Alert getAlert () { return alert; }

        /**
         * Null only for a button made with the no-argument constructor or from null data;
         * otherwise this is a possibly empty list.
         */
        public ArrayList<BookingOrderDetailSignbill> getBookingOrderDetailSignBillList(){
           return bookingOrderDetailSignBillList;
        }



        public class BookingOrderDetailSignbill implements Serializable {

            private String status;
            private String statusString;
            private ArrayList<BookingOrderDetailPicture> bookingOrderDetailPictureList;


            /**
             * These defaults stand alone when the JSON element is null: empty status texts and a
             * null picture list, unlike the empty list that a parsed entry gets.
             */
            public BookingOrderDetailSignbill() {
                this.status = "";
                this.statusString = "";
                this.bookingOrderDetailPictureList = null;
            }

            public BookingOrderDetailSignbill(JSONObject data) throws JSONException {
                this();

                if (data != null){
                    status = data.optString("Status");
                    statusString = data.optString("StatusString");
                    // A missing or non-array "PictureList" leaves the picture list empty.
                    JSONArray PictureArray = data.optJSONArray("PictureList");
                    bookingOrderDetailPictureList = new ArrayList<>();

                    if(PictureArray != null && PictureArray.length() > 0){
                        for (int i = 0; i < PictureArray.length(); i++){
                            JSONObject object = PictureArray.optJSONObject(i);
                            bookingOrderDetailPictureList.add(new BookingOrderDetailPicture(object));
                        }
                    }

                }

            }

            public String getStatus() { return status; }

            public String getStatusString() { return statusString; }

            /**
             * Null for an entry built from null data; otherwise this is a possibly empty list.
             */
            public ArrayList<BookingOrderDetailPicture> getBookingOrderDetailPictureList() { return bookingOrderDetailPictureList; }
        }


        public class BookingOrderDetailPicture implements Serializable {

            private String wid;
            private String phone;
            private String imgPath;
            private String mvpn;
            private String createTime;


            public BookingOrderDetailPicture() {
                this.wid = "";
                this.phone = "";
                this.imgPath = "";
                this.mvpn = "";
                this.createTime = "";
            }


            /**
             * A null argument, which a non-object "PictureList" element produces, keeps all five
             * fields empty. Each present key is read as text, so no key can throw.
             */
            public BookingOrderDetailPicture(JSONObject data) {
                this();

                if (data != null){
                    wid = data.optString("Wid");
                    phone = data.optString("Phone");
                    imgPath = data.optString("ImgPath");
                    mvpn = data.optString("MVPN");
                    createTime = data.optString("CreateTime");
                }

            }

            public String getWid() { return wid; }
            public String getPhone() { return phone; }
            public String getImgPath() { return imgPath; }
            public String getMvpn() { return mvpn; }
            public String getCreateTime() { return createTime; }

        }


        public class Alert implements Serializable {


            private String message;
            private ArrayList<BookingOrderDetailButton> buttons;

            /**
             * buttons is left null here and is created only when the JSON has a "Buttons" array.
             */
            public Alert() {
                this.message = "";
            }

            public Alert(JSONObject data) throws JSONException {
                this();
                if (data != null){
                    message = data.optString("Message");
                    JSONArray buttonArray = data.optJSONArray("Buttons");
                    // Each element becomes a button with its own possible alert, so alerts nest as
                    // deep as the JSON does. A non-object element becomes a button with empty
                    // texts and a null alert. An empty array gives an empty list, not null.
                    if (buttonArray != null) {
                        buttons = new ArrayList<>();
                        for (int i = 0; i < buttonArray.length(); i++)
                            buttons.add(new BookingOrderDetailButton(buttonArray.optJSONObject(i)));
                    }
                }

            }

            public String getMessage () { return message; }

            /** Null when the alert has no "Buttons". */
            public ArrayList<BookingOrderDetailButton> getButtons() { return buttons; }
        }
    }

}
