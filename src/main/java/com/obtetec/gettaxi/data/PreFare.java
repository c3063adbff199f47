/*
 * Holds one fare quote from the server, built in one of three ways. A lenient JSON parse lets most
 * keys default to "" or 0, a positional constructor takes values already split out, and a strict
 * parse also builds a route from the map provider's reply under route_api_response. Both JSON
 * parses end with readFareExtras. A refused quote carries only an error message, and a fixed-fare
 * quote can keep the request that asked for it.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.util.MapApiType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so writing an instance out needs every non-null field, direction included, to be
 * serializable too.
 */
public class PreFare implements Serializable {
    /** Routing mode of a quote asked for the shortest route. */
    public static final String PRE_FARE_MODE_SHORT = "short";
    private int fare, oldFare, tollFare, rawFare;
    private int distance, duration;
    /**
     * travelTime and travelLength come from travel_time and travel_length in the lenient parse,
     * but from duration and distance in the strict one.
     */
    private int travelTime;
    private int travelLength;
    /**
     * Server values are kept as raw strings. The lenient parse turns a missing key into "", the
     * strict parse requires most of them, and any field a constructor does not fill stays null.
     */
    private String memo, fareMsg, discountMode, drvFare, fareLock, fareCheck, dynamicFlag, callFlag, amt, discountFlag,
            dynamicFlagFlag, dispatchCond, discountFormula, couponDynamicFlag, couponDynamicFlagFlag,
            drvEnterMax, drvIncome, dispatchCondFlag, drvMsg, carClass, returnTrip, routeMin, needTime, errorMsg;
    private String uuid;
    /**
     * "google" in route_api maps to google and any other text to here, except in the strict parse,
     * where unknown text takes the api argument.
     */
    private MapApiType routeApi;
    /**
     * Only the strict parse and setDirection fill this; it is null otherwise.
     */
    private DirectionBean direction;
    private int ebillFare;
    private String fareMultiple;
    private boolean meterFare;
    /** The fixed-fare request this quote answers, as JSON text. */
    private String jsonRequest;

    /**
     * Lenient parse: toll_fare, fare, fareid and old_fare are required and throw JSONException
     * when missing or not convertible. Every other key falls back to "" or 0. When a coupon object
     * is present, both its callflag and amt must exist; without one, both fields become "".
     */
    public PreFare(JSONObject resBody) throws Exception {
        JSONObject coupon = resBody.optJSONObject("coupon");
        if (coupon != null) {
            callFlag = coupon.getString("callflag");
            amt = coupon.getString("amt");
        } else {
            callFlag = "";
            amt = "";
        }
        drvEnterMax = resBody.optString("drv_enter_max", "");
        routeMin = resBody.optString("route_min", "");
        travelTime = resBody.optInt("travel_time", 0);
        needTime = resBody.optString("need_time", "");
        tollFare = resBody.getInt("toll_fare");
        dispatchCondFlag = resBody.optString("dispatch_cond_flag", "");
        dynamicFlag = resBody.optString("dynamic_flag", "");
        drvMsg = resBody.optString("drv_msg", "");
        returnTrip = resBody.optString("return_trip", "");
        discountMode = resBody.optString("discount_mode", "");
        fare = resBody.getInt("fare");
        dynamicFlagFlag = resBody.optString("dynamic_flag_flag", "");
        memo = resBody.optString("memo", "");
        uuid = resBody.getString("fareid");
        travelLength = resBody.optInt("travel_length", 0);
        discountFormula = resBody.optString("discount_formula", "");
        fareCheck = resBody.optString("fare_check", "");
        oldFare = resBody.getInt("old_fare");
        drvFare = resBody.optString("drv_fare", "");
        fareLock = resBody.optString("fare_lock", "");
        rawFare = resBody.optInt("raw_fare", 0);
        drvIncome = resBody.optString("drv_income", "");
        carClass = resBody.optString("car_class", "");
        // optString with a "" default never yields null, so the switch cannot throw; for example,
        // an absent route_api gives "" and falls to here.
        String api = resBody.optString("route_api", "");
        switch (api) {
            case "google":
                routeApi = MapApiType.google;
                break;
            case "here":
                routeApi = MapApiType.here;
                break;
            default:
                routeApi = MapApiType.here;
        }
        dispatchCond = resBody.optString("dispatch_cond", "");
        discountFlag = resBody.optString("discount_flag", "");
        readFareExtras(resBody);
    }

    /**
     * Absent keys give 0, "" and false through the opt defaults, so positional and error quotes,
     * which skip this step, keep 0, null and false instead.
     */
    private void readFareExtras(JSONObject resBody) {
        ebillFare = resBody.optInt("ebill_fare");
        fareMultiple = resBody.optString("fare_multiple");
        meterFare = resBody.optBoolean("isMeterFare");
    }

    /**
     * Parameters are positional: rawFareUnit lands in travelLength and rawFareMile in rawFare.
     * direction, the coupon dynamic flags, the extras and errorMsg are not set here.
     */
    public PreFare(int fare, int tollFare, String dynamicFlagFlag, String memo, String fareid,
                   int rawFareUnit, String dynamicFlag, String dispatchCondFlag, int travelTime, int oldFare,
                   String dispatchCond, int rawFareMile, String routeApi, String carClass, String discountMode,
                   String returnTrip, String needTime, String drvMsg, String drvFare, String discountFormula,
                   String routeMin, String drvIncome, String fareLock, String fareCheck,
                   String drvEnterMax, String discountFlag, String amt, String callflag, String fareMsg,
                   String discountMsg) {
        this.fare = fare;
        this.tollFare = tollFare;
        this.dynamicFlagFlag = dynamicFlagFlag;
        this.memo = memo;
        this.uuid = fareid;
        this.travelLength = rawFareUnit;
        this.dynamicFlag = dynamicFlag;
        this.dispatchCondFlag = dispatchCondFlag;
        this.travelTime = travelTime;
        this.oldFare = oldFare;
        this.dispatchCond = dispatchCond;
        this.rawFare = rawFareMile;
        // routeApi must be non-null, since a switch on a null String throws NullPointerException;
        // "google" picks google and anything else picks here.
        switch (routeApi) {
            case "google":
                this.routeApi = MapApiType.google;
                break;
            case "here":
                this.routeApi = MapApiType.here;
                break;
            default:
                this.routeApi = MapApiType.here;
                break;
        }
        this.carClass = carClass;
        this.discountMode = discountMode;
        this.returnTrip = returnTrip;
        this.needTime = needTime;
        this.drvMsg = drvMsg;
        this.drvFare = drvFare;
        this.discountFormula = discountFormula;
        this.routeMin = routeMin;
        this.drvIncome = drvIncome;
        this.fareLock = fareLock;
        this.fareCheck = fareCheck;
        this.drvEnterMax = drvEnterMax;
        this.discountFlag = discountFlag;
        this.amt = amt;
        this.callFlag = callflag;
    }

    /**
     * Strict parse: route_api and every key read below are required, and a missing one throws
     * JSONException, so a partial reply yields no object. memo, car_class and the coupon are not
     * read, leaving those fields null.
     */
    public PreFare(JSONObject resBody, MapApiType api) throws Exception {
        switch (resBody.getString("route_api")) {
            case "google":
                routeApi = MapApiType.google;
                break;
            case "here":
                routeApi = MapApiType.here;
                break;
            default:
                routeApi = api;
                break;
        }
        // The route is read in the shape the api argument names: the first of Google's routes or
        // the first of HERE's response.route. Any other constant throws
        // MapApiType.NotFoundException.
        switch (api) {
            case google:
                direction = DirectionBean.initByGoogleApi(resBody.getJSONObject("route_api_response").getJSONArray("routes").getJSONObject(0));
                break;
            case here:
                direction = DirectionBean.initByHereApi(resBody.getJSONObject("route_api_response").getJSONObject("response").getJSONArray("route").getJSONObject(0));
                break;
            default:
                throw new MapApiType.NotFoundException();
        }
        uuid = resBody.getString("fareid");
        travelLength = resBody.getInt("distance");
        travelTime = resBody.getInt("duration");
        tollFare = resBody.getInt("toll_fare");
        fareMsg = resBody.getString("fare_msg");
        discountFlag = resBody.getString("discount_flag");
        oldFare = resBody.getInt("old_fare");
        fare = resBody.getInt("fare");
        drvEnterMax = resBody.getString("drv_enter_max");
        drvIncome = resBody.getString("drv_income");
        drvMsg = resBody.getString("drv_msg");
        drvFare = resBody.getString("drv_fare");
        fareLock = resBody.getString("fare_lock");
        fareCheck = resBody.getString("fare_check");
        dynamicFlagFlag = resBody.getString("dynamic_flag_flag");
        dynamicFlag = resBody.getString("dynamic_flag");
        dispatchCondFlag = resBody.getString("dispatch_cond_flag");
        dispatchCond = resBody.getString("dispatch_cond");
        readFareExtras(resBody);
    }

    /**
     * A fixed-fare reply together with the request that asked for it, so the same request can be
     * sent again with the dispatch. bfleetId names the business the quote is for.
     */
    public PreFare(JSONObject resBody, MapApiType api, JSONObject jsonRequest, String bfleetId) throws Exception {
        // Delegates first, so a parse failure throws before anything is stored. The request is
        // kept as JSON text because JSONObject does not implement Serializable; a null request
        // stays null.
        this(resBody, api);
        this.jsonRequest = jsonRequest == null ? null : jsonRequest.toString();
    }

    /**
     * A refused quote: the server's alert text becomes the error message. disableFixFareFlag and
     * bfleetId say which fixed fare was refused for which business.
     */
    public PreFare(String alertMsg, String disableFixFareFlag, String bfleetId) {
        // Through the message-only constructor the quote holds just the error text; numbers stay 0
        // and other references null.
        this(alertMsg);
    }

    /**
     * Only the string constructors set errorMsg; every other constructor leaves it null.
     */
    public PreFare(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getFare() {
        return fare;
    }

    public int getTollFare() {
        return tollFare;
    }

    public int getOldFare() {
        return oldFare;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDynamicFlag() {
        return dynamicFlag;
    }

    public String getDispatchCond() {
        return dispatchCond;
    }

    public DirectionBean getDirection() {
        return direction;
    }

    public void setDirection(DirectionBean direction) {
        this.direction = direction;
    }

    public String getRouteMin() {
        return routeMin;
    }

    public void setRouteMin(String routeMin) {
        this.routeMin = routeMin;
    }

    public int getRawFare() {
        return rawFare;
    }

    public String getReturnTrip() {
        return returnTrip;
    }

    public void setReturnTrip(String returnTrip) {
        this.returnTrip = returnTrip;
    }

    public MapApiType getRouteApi() {
        return routeApi;
    }

    public String getFareMsg() {
        return fareMsg;
    }

    public String getDiscountFlag() {
        return discountFlag;
    }

    public String getDrvEnterMax() {
        return drvEnterMax;
    }

    public String getDrvIncome() {
        return drvIncome;
    }

    public String getDrvMsg() {
        return drvMsg;
    }

    public String getDrvFare() {
        return drvFare;
    }

    public String getFareLock() {
        return fareLock;
    }

    public String getFareCheck() {
        return fareCheck;
    }

    public String getDynamicFlagFlag() {
        return dynamicFlagFlag;
    }

    public void setDynamicFlagFlag(String dynamicFlagFlag) {
        this.dynamicFlagFlag = dynamicFlagFlag;
    }

    public String getDispatchCondFlag() {
        return dispatchCondFlag;
    }

    public String getCarClass() {
        return carClass;
    }

    public void setCarClass(String carClass) {
        this.carClass = carClass;
    }

    public String getDiscountMode() {
        return discountMode;
    }

    public void setDiscountMode(String discountMode) {
        this.discountMode = discountMode;
    }

    public String getNeedTime() {
        return needTime;
    }

    public void setNeedTime(String needTime) {
        this.needTime = needTime;
    }

    /**
     * The lenient parse gives "" when the reply has no coupon; the strict parse leaves it null.
     */
    public String getCallflag() {
        return callFlag;
    }

    public void setCallflag(String callFlag) {
        this.callFlag = callFlag;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public String getDiscountFormula() {
        return discountFormula;
    }

    public void setDiscountFormula(String discountFormula) {
        this.discountFormula = discountFormula;
    }

    /**
     * No constructor fills couponDynamicFlag or couponDynamicFlagFlag; both are null until their
     * setters are called.
     */
    public String getCouponDynamicFlag() {
        return couponDynamicFlag;
    }

    public void setCouponDynamicFlag(String couponDynamicFlag) {
        this.couponDynamicFlag = couponDynamicFlag;
    }

    public String getCouponDynamicFlagFlag() {
        return couponDynamicFlagFlag;
    }

    public void setCouponDynamicFlagFlag(String couponDynamicFlagFlag) {
        this.couponDynamicFlagFlag = couponDynamicFlagFlag;
    }

    public int getTravelLength() {
        return travelLength;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Parses the stored text anew on each call, so each caller gets its own JSONObject and
     * changing it does not touch the stored request; returns null when none was kept.
     */
    public JSONObject getJsonRequest() throws JSONException {
        return jsonRequest == null ? null : new JSONObject(jsonRequest);
    }

    public int getEbillFare() {
        return ebillFare;
    }

    public String getFareMultiple() {
        return fareMultiple;
    }

    public boolean isMeterFare() {
        return meterFare;
    }
}
