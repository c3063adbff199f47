/*
 * Requests a fixed or estimated fare for a route. The caller builds a Request through a task
 * instance, and doInBackground turns it into one JSON body holding the waypoints, car class,
 * discount, coupon, booking, tip and chosen goal. It posts that body and wraps the reply in a
 * PreFare: a full fare on 200, or an alert-only PreFare when the server sends alert_msg. Building
 * the waypoint array also decides whether the addresses are complete, and that result gates
 * use_waypoint_addr. A cancelled task never reaches the listener; every other outcome, null
 * included, does.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取得預估車資
 *
 */
public class GetPreFare extends AsyncTask<GetPreFare.Request, Void, PreFare> {

    public TaxiApp app;
    public OnTaskCompleted<PreFare> listener;

    /**
     * Starts true and is cleared by Request.pointToJson when an address has an empty city or
     * district. Nothing here sets it back to true, so it stays false for the rest of this task's
     * life.
     */
    public boolean isCompleteAddress = true;
    /**
     * Set in onCancelled and read in onPostExecute so that a result arriving after cancellation is
     * dropped.
     */
    public boolean isCanceled;

    public GetPreFare(TaxiApp app, OnTaskCompleted<PreFare> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public PreFare doInBackground(Request... requests) {
        HttpConnection net = new HttpConnection();

        try{

            Request param = requests[0];

            JSONObject requestJson = new JSONObject();
            requestJson.put("route_api", param.mapApiType.name());
            // pointToJson runs here, before the locale test below, so isCompleteAddress already
            // reflects these waypoints when it is read.
            requestJson.put("waypoints", param.pointToJson());

            // The key is sent only for the zh_TW locale with complete addresses; in every other
            // case it is absent rather than false.
            if(app.getLocaleStr().equals("zh_TW") && isCompleteAddress){
                requestJson.put("use_waypoint_addr", true);
            }

            requestJson.put("car_class", param.carClass);
            requestJson.put("discount_mode", param.discountMode);
            requestJson.put("return_trip", param.returnTrip);
            requestJson.put("dynamic_flag", param.dynamicFlag);
            requestJson.put("dispatch_cond", param.dispatchCond);
            requestJson.put("fare_lock", param.fareLock);
            requestJson.put("fare_check", param.fareCheck);
            requestJson.put("coupon", param.pointToJsonCouponObject());
            requestJson.put("app_type", app.getString(R.string.appTypeNew));
            requestJson.put("phone", app.getPhone());
            requestJson.put("need_time", param.needTime);
            requestJson.put("pay_method", param.payUIIndex);
            requestJson.put("pay_method_v2", "");
            requestJson.put("bill_type", param.billType);

            // Zero, which is the value when no multiple string was given, leaves fare_multiple out
            // of the body. A value such as 1.5f is sent as the double 1.5.
            if(param.fareMultiple > 0.0) {
                requestJson.put("fare_multiple", (double) param.fareMultiple);
            }

            /*
             *   Book fare json if given
             */
            if(null != param.jsonBookInfo) {
                requestJson.put("book", param.jsonBookInfo);
            }

            /*
             *   Set goal to meter and discount mode to drv for a meter call without meter fare,otherwise book/fix
             */
            if(param.isNoneMeter && param.isMeterCallCar) {
                requestJson.put("goal", "meter");
                requestJson.put("discount_mode", "drv");
            }else {
                if(param.jsonBookInfo != null)
                    requestJson.put("goal", "book");
                else
                    requestJson.put("goal", "fix");
            }

            JSONObject tipObject = new JSONObject();
            tipObject.put("tip", param.tip);

            // The tip travels nested as pay.tip and is always a string, for example "0" when no
            // tip was given.
            requestJson.put("pay", tipObject);

            net.setUrl("https://fare.fleetco.example/api/v6.0/fixfare/getfixfare");
            net.post(requestJson.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The body is parsed before the code is checked, so a non-JSON reply with any code
            // goes to the catch and returns null.
            JSONObject responseJson = new JSONObject(net.getResponseData());

            if(net.getResponseCode() == 200){

                // PreFare receives the request object without its waypoints; the body that was
                // posted had already been serialised above.
                requestJson.remove("waypoints");
                return new PreFare(responseJson, param.mapApiType, requestJson, param.bfeetId);

            }else {
                // A non-200 reply with no alert_msg falls through to the null return, the same
                // result as a failure.
                if (responseJson.optString("alert_msg").length() > 0) {
                    return new PreFare(responseJson.optString("alert_msg"), responseJson.optString("disable_fix_fare_flag"), param.bfeetId);
                }
            }
        }catch (Exception ex){
            CrashUtil.logException(ex);
        }

        return null;
    }

    @Override
    public void onPostExecute(PreFare result) {
        // Returning before super and the listener means a cancelled estimate is never delivered,
        // not even as null.
        if(isCanceled) return;

        super.onPostExecute(result);

        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        isCanceled = true;
    }

    /**
     * This is an inner, non-static class, so it must be created from a GetPreFare instance, and
     * pointToJson updates that instance's isCompleteAddress.
     */
    public class Request{
        public MapApiType mapApiType;
        public ArrayList<Address> point;
        public String carClass;
        public String discountMode;
        public Boolean returnTrip;
        public String dynamicFlag;
        public String dispatchCond;
        public String fareLock;
        public String fareCheck;
        public String callflag;
        public String amt;
        public String dynamicFlagFlag;
        public String payUIIndex;
        public String billType;
        public String needTime;
        public String routingMode;
        public String coupon;
        public boolean autoCond;
        public String tip;
        public boolean isNoneMeter;
        public float fareMultiple;

        public JSONObject jsonBookInfo;

        public boolean isMeterCallCar;

        public String bfeetId;

        /**
         * The older form: no routing mode, auto condition, meter, book info, tip or fare multiple.
         */
        public Request(MapApiType mapApiType ,ArrayList<Address> point ,String carClass,
                       String discountMode ,Boolean returnTrip ,String dynamicFlag,
                       String dispatchCond ,String fareLock ,String fareCheck,
                       String callflag, String amt, String dynamicFlagFlag,
                       String payUIIndex, String billType, String needTime) {
            // Forwards with autoCond false, so pointToJsonCouponObject never reads the null
            // coupon. The tip becomes "0", fareMultiple stays 0 so that no multiple is sent, no
            // book info means goal fix, and bfeetId is empty.
            this(mapApiType, point, carClass, discountMode, returnTrip, dynamicFlag, dispatchCond, fareLock, fareCheck,
                    callflag, amt, dynamicFlagFlag, payUIIndex, billType, needTime, null, null, false, false, null, 0, null, false, "");
        }

        public Request(MapApiType mapApiType ,ArrayList<Address> point ,String carClass,
                       String discountMode ,Boolean returnTrip ,String dynamicFlag,
                       String dispatchCond ,String fareLock ,String fareCheck,
                       String callflag, String amt, String dynamicFlagFlag,
                       String payUIIndex, String billType, String needTime,
                       String routingMode, String coupon, boolean autoCond,
                       boolean isNoneMeter ,String strBookInfo ,int inputTip ,
                       String strFareMultiple, boolean isMeterCallCar, String bfeetId) {

            this.mapApiType = mapApiType;
            this.point = point;
            this.carClass = carClass;
            this.discountMode = discountMode;
            this.returnTrip = returnTrip;
            this.dynamicFlag = dynamicFlag;
            this.dispatchCond = dispatchCond;
            this.fareLock = fareLock;
            this.fareCheck = fareCheck;
            this.callflag = callflag;
            this.amt = amt;
            this.dynamicFlagFlag = dynamicFlagFlag;
            this.payUIIndex = payUIIndex;
            this.billType = billType;
            this.needTime = needTime;
            this.routingMode = routingMode;
            this.coupon = coupon;
            this.autoCond = autoCond;
            this.isNoneMeter = isNoneMeter;

            // Invalid book JSON is swallowed and leaves jsonBookInfo null, which later makes
            // doInBackground send goal fix instead of book.
            if(null != strBookInfo && strBookInfo.length() > 0) {
                try {
                    this.jsonBookInfo = new JSONObject(strBookInfo);
                }catch (Exception e) {

                }
            }
            // Always set, so an input tip of 0 is sent as the string "0".
            this.tip = String.valueOf(inputTip);

            // "1.5" gives 1.5f. A non-numeric string makes Float.valueOf throw out of this
            // constructor.
            if(null != strFareMultiple && strFareMultiple.length() > 0)
                this.fareMultiple = Float.valueOf(strFareMultiple);

            this.isMeterCallCar = isMeterCallCar;
            this.bfeetId = bfeetId;
        }

        public final JSONArray pointToJson(){

            JSONArray ja = new JSONArray();

            // A null point list throws here, outside the per-address try, and the whole request
            // then fails in doInBackground's catch.
            for(Address address : point){

                try {
                    JSONObject addressJson = new JSONObject();

                    addressJson.put("lat", address.getLocation().latitude);
                    addressJson.put("lng", address.getLocation().longitude);
                    addressJson.put("visible", address.isVisible());
                    addressJson.put("PostalCode", address.getPostalCode());
                    addressJson.put("City", address.getCountry());
                    addressJson.put("CityArea", address.getDistrict());
                    addressJson.put("Street", address.getStreet());
                    addressJson.put("Address", address.getAddress());
                    addressJson.put("Full", address.getDisplay());
                    addressJson.put("Precise", address.getPrecise());

                    // The address is added before the completeness test, so an exception raised by
                    // that test is logged but the address stays in the array.
                    ja.put(addressJson);

                    //判斷地址是否完整
                    if((isCompleteAddress) &&
                            (address.getCountry().length() == 0 || address.getCountry().length() == 0
                                    || address.getDistrict().length() == 0)){

                        isCompleteAddress = false;
                    }

                }catch (Exception ex){
                    CrashUtil.logException(ex);
                }
            }

            return ja;
        }

        /**
         * Builds the coupon object with gacha set to "0" by default. Any exception is logged and
         * the method returns null in place of the object.
         */
        public final JSONObject pointToJsonCouponObject(){

            try {

                JSONObject jo = new JSONObject();

                /*
                 * autoCond 且 coupon 為 VVIP 時 gacha 設為 1,
                 * 否則帶入 callflag / amt / dynamic_flag / dynamic_flag_flag
                 */

                jo.put("gacha", "0");


                if(autoCond) {
                    if (coupon.equals("VVIP")) {
                        jo.put("gacha", "1");
                    } else {
                        jo.put("callflag", callflag);
                        jo.put("amt", amt);
                        jo.put("dynamic_flag", dynamicFlag);
                        jo.put("dynamic_flag_flag", dynamicFlagFlag);
                    }
                }else{
                    jo.put("callflag", callflag);
                    jo.put("amt", amt);
                    jo.put("dynamic_flag", dynamicFlag);
                    jo.put("dynamic_flag_flag", dynamicFlagFlag);
                }

                return jo;
            }catch (Exception ex){
                CrashUtil.logException(ex);
            }

            return null;
        }
    }
}
