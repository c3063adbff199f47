/*
 * Describes one call-car option offered to the rider: payment methods, fleet ids, coupon rules, a
 * GPS range, pre-fare settings and many Y/N switches. It is built from a server JSON object,
 * copied from another Condition (optionally overriding a few fleet and naming fields), or created
 * from built-in fallback values. initByJsonArray turns the server list into Conditions and always
 * returns at least one, using the fallback when nothing parses. Only name and dynamicFlag have
 * setters. The seven region/busy/pay/coupon/offset enable flags start true, and nothing in this
 * class changes them.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.GpsRangeBean;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition implements Serializable {
    // 代表總控一定要出現
    public static final String CONDITION_SHOW_ALWAYS = "all";
    // 代表總控只有在叫車公司不忙碌時出現
    public static final String CONDITION_SHOW_WHEN_NOT_BUSY = "notbusy";
    // 代表總控只有在叫車公司忙碌時出現
    public static final String CONDITION_SHOW_WHEN_BUSY = "busy";

    private ArrayList<PayMethod> payMethod;
    private String code;
    private String title;
    private String name; //(用來自定義的新名字)
    private String fleetId;
    private String description; // 說明的網頁
    private String inDispatchMsg; //訂單送出後顯示狀態的文字
    private boolean couponAllow;
    private String dataFleet; //(叫車公司的默認叫車車隊)
    private String dynamicFlag;
    private int dphVoucherOveride;
    private String dispatchCond;
    private String callCarButton;
    private String noCarMsg;
    /**
     * Built by splitting "coupon_type" on commas. The copy constructor shares this same list
     * rather than copying it.
     */
    private ArrayList<String> couponType;
    private String addrEm;
    private String busyFlag;
    private int stopCallCar;
    private String busyJump;
    private String tipKey; //(小費key)
    /**
     * Also shared by reference between a Condition and its copies.
     */
    private GpsRangeBean range;
    private boolean gps;
    private boolean autoCoupon;
    private String iconUrl;
    private String show;
    private String phone;
    private boolean preFare;
    /**
     * "google" in the JSON selects google; any other value, or none, selects here.
     */
    private MapApiType preFareMapApiType;
    private String carClass;
    private String discount;
    private boolean returnTrip;
    private String routeMin;
    private boolean mailCheck;
    private boolean inhibitCheck;
    private boolean buttonStopNoOffAddr;
    private boolean fareLock;
    private boolean fareCheck;
    private boolean purseCheck;
    private boolean isShowCallCarAgent;
    private String actId = "";       //活動編號
    private String descId = "";      //說明文字代號
    private String destination = ""; //固定目的地
    private String driverText = "";  //給司機的訊息
    // 叫車頁檢查結果，預設可用
    private boolean regionPreFareEnable = true, regionDflagEnable = true, regionCouponEnable = true,
            busyEnable = true, payEnable = true, couponEnable = true, offsetEnable = true;

    /**
     * Fallback condition used when the server list is missing or unparseable. Its pay methods come
     * from PayMethod.initByJsonArray(null), and it needs TaxiApp.getAppContext() to be available
     * for the phone choice.
     */
    public Condition() {
        payMethod = PayMethod.initByJsonArray(null);
        code = "coupon_B_compPay_Mtaxi";
        title = "不打折叫車";
        name = "示範計程車";
        fleetId = "B002";
        description = "http://www.taxi.example/taxi/conditions-專業計程車/";
        inDispatchMsg = "找車中，請稍後。";
        couponAllow = false;
        dataFleet = "B002";
        dynamicFlag = "0_";
        dphVoucherOveride = 0;
        dispatchCond = "";
        callCarButton = "";
        noCarMsg = "抱歉，附近沒有空車，由於車輛是移動的，再叫一次可能有車。";
        couponType = new ArrayList<>(Collections.singletonList("B"));
        addrEm = "";
        busyFlag = Condition.CONDITION_SHOW_ALWAYS;
        stopCallCar = 0;
        busyJump = "M_cash_tip";
        tipKey = "B";
        range = new GpsRangeBean(0.0, 0.0, 0.0, 0.0);

        gps = false;
        autoCoupon = false;
        iconUrl = "http://deliverpic.taxi.example:8088/img/conditionsimg/conditions18092813543364.jpg";
        show = "";
        // The appTypeNew string resource picks the phone: "123" and "173" each get their own
        // number, and any other value gets "00000".
        switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
            case "123":
                phone = "0200000123";
                break;
            case "173":
                phone = "0200000173";
                break;
            default:
                phone = "00000";
                break;
        }
        preFare = false;
        preFareMapApiType = MapApiType.here;
        carClass = "";
        discount = "";
        returnTrip = false;
        routeMin = "";
        mailCheck = false;
        inhibitCheck = false;
        buttonStopNoOffAddr = false;
        fareLock = false;
        fareCheck = false;
        purseCheck = false;
        isShowCallCarAgent = false;
    }

    /**
     * Each PayMethod is rebuilt through its copy constructor, so the copy's payment list can
     * change independently. couponType and range, however, point to the same objects as the
     * source.
     */
    public Condition(Condition condition) {
        payMethod = new ArrayList<>(condition.payMethod.size());
        for (PayMethod pm : condition.payMethod) {
            payMethod.add(new PayMethod(pm));
        }
        code = condition.code;
        title = condition.title;
        name = condition.name;
        fleetId = condition.fleetId;
        description = condition.description;
        inDispatchMsg = condition.inDispatchMsg;
        couponAllow = condition.couponAllow;
        dataFleet = condition.dataFleet;
        dynamicFlag = condition.dynamicFlag;
        dphVoucherOveride = condition.dphVoucherOveride;
        dispatchCond = condition.dispatchCond;
        callCarButton = condition.callCarButton;
        noCarMsg = condition.noCarMsg;
        couponType = condition.couponType;
        addrEm = condition.addrEm;
        busyFlag = condition.busyFlag;
        stopCallCar = condition.stopCallCar;
        busyJump = condition.busyJump;
        tipKey = condition.tipKey;
        range = condition.range;
        gps = condition.gps;
        autoCoupon = condition.autoCoupon;
        iconUrl = condition.iconUrl;
        show = condition.show;
        phone = condition.phone;
        preFare = condition.preFare;
        preFareMapApiType = condition.preFareMapApiType;
        carClass = condition.carClass;
        discount = condition.discount;
        returnTrip = condition.returnTrip;
        routeMin = condition.routeMin;
        mailCheck = condition.mailCheck;
        inhibitCheck = condition.inhibitCheck;
        buttonStopNoOffAddr = condition.buttonStopNoOffAddr;
        fareCheck = condition.fareCheck;
        fareLock = condition.fareLock;
        purseCheck = condition.purseCheck;
        isShowCallCarAgent = condition.isShowCallCarAgent;
        actId = condition.actId;
        descId = condition.descId;
        destination = condition.destination;
        driverText = condition.driverText;
    }

    /**
     * An empty string keeps the copied value. Passing null throws NullPointerException from
     * length().
     */
    public Condition(Condition condition, String name, String fleetId, String dataFleet, String dynamicFlag, String dispatchCond) {
        this(condition);
        if (name.length() > 0) {
            this.name = name;
        }
        if (fleetId.length() > 0) {
            this.fleetId = fleetId;
        }
        if (dataFleet.length() > 0) {
            this.dataFleet = dataFleet;
        }
        if (dynamicFlag.length() > 0) {
            this.dynamicFlag = dynamicFlag;
        }
        if (dispatchCond.length() > 0) {
            this.dispatchCond = dispatchCond;
        }
    }

    /**
     * Keys read with get* are required and throw JSONException if missing or of the wrong type.
     * Keys read with opt* fall back to defaults.
     */
    public Condition(JSONObject condition) throws JSONException {
        payMethod = PayMethod.initByJsonArray(condition.getJSONArray("pay"));
        code = condition.getString("code");
        title = condition.getString("title");
        name = condition.getString("new_name");
        fleetId = condition.getString("fleet_id");
        description = condition.getString("new_desc");
        inDispatchMsg = condition.optString("in_dispatch", inDispatchMsg);
        couponAllow = "1".equals(condition.getString("coupon_allowed"));
        dataFleet = condition.getString("data_fleet");
        dynamicFlag = condition.getString("dynamic_flag");
        dphVoucherOveride = condition.getInt("DphVoucherOveride");

        dispatchCond = condition.getString("dispatch_cond");
        callCarButton = condition.getString("callCarButton");
        // Turns literal backslash-n pairs from the server into real line breaks, so the text
        // `sorry\nretry` shows on two lines.
        noCarMsg = condition.optString("no_car", "").replace("\\n", "\n");
        // "B,C" becomes ["B", "C"]; an empty value becomes a list holding one empty string.
        couponType = new ArrayList<>(Arrays.asList(condition.getString("coupon_type").split(",")));

        addrEm = condition.getString("addr_em");
        busyFlag = condition.getString("busyFlag");
        busyJump = condition.getString("busy_jump");
        stopCallCar = condition.getInt("stopCallCar");
        tipKey = condition.getString("tipKey");
        JSONObject rangeJObj = condition.getJSONObject("range");
        // GPS limits apply only when range.on is exactly "Y".
        gps = rangeJObj.getString("on").equals("Y");
        // GpsRangeBean takes the bounds in the order lng_max, lng_min, lat_max, lat_min, here as
        // strings.
        range = new GpsRangeBean(
                rangeJObj.getString("lng_max"), rangeJObj.getString("lng_min"),
                rangeJObj.getString("lat_max"), rangeJObj.getString("lat_min")
        );
        autoCoupon = condition.getString("coupon-auto").equals("Y");
        iconUrl = condition.getString("icon_url");

        show = condition.getString("show");
        phone = condition.optString("phone", phone);
        preFare = condition.getString("preFare").equals("Y");
        // A missing "mapApi" is treated as "here".
        switch (condition.optString("mapApi", "here")) {
            case "google":
                preFareMapApiType = MapApiType.google;
                break;
            case "here":
            default:
                preFareMapApiType = MapApiType.here;
                break;
        }

        carClass = condition.getString("car_class");
        discount = condition.getString("discount");
        // return_trip uses "1" for true, while most other switches here use "Y".
        returnTrip = condition.getString("return_trip").equals("1");
        routeMin = condition.getString("routeMin");
        mailCheck = condition.getString("mail_check").equals("Y");

        // optString without a fallback returns "" for a missing key, so these optional switches
        // are false when absent.
        inhibitCheck = condition.optString("inhibit_check").equals("Y");

        buttonStopNoOffAddr = condition.optString("buttonStopNoOffAddr").equals("1");

        fareLock = condition.optString("fare_lock").equals("Y");
        fareCheck = condition.optString("fare_check").equals("Y");

        purseCheck = condition.optString("purse_check").equals("Y");

        // The "shop" key drives isShowCallCarAgent.
        isShowCallCarAgent = condition.optString("shop").equals("Y");

        actId = condition.optString("act_id");
        descId = condition.optString("desc_id");
        destination = condition.optString("destination");
        driverText = condition.optString("driver_text");
    }

    /**
     * A null array yields just the fallback Condition. Each element is parsed on its own; a
     * failure is logged with the element's raw text and skipped. For example, three entries where
     * the second lacks "code" give a list of two. If nothing parses, the fallback is added, so the
     * result is never empty.
     */
    public static ArrayList<Condition> initByJsonArray(JSONArray conditions) {
        if (conditions == null) {
            return new ArrayList<>(Collections.singletonList(new Condition())); //不會 null
        }
        int len = conditions.length();
        ArrayList<Condition> arrayList = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            try {
                arrayList.add(new Condition(conditions.getJSONObject(i)));
            } catch (Exception e) { //解析錯誤
                CrashUtil.logException(e, "condition", conditions.optString(i));
            }
        }
        if (arrayList.size() == 0) {
            arrayList.add(new Condition()); //不會 null
        }
        arrayList.trimToSize();
        return arrayList;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getInDispatchMsg() {
        return inDispatchMsg;
    }

    public boolean isCouponAllow() {
        return couponAllow;
    }

    public String getDataFleet() {
        return dataFleet;
    }

    public String getDynamicFlag() {
        return dynamicFlag;
    }

    public int getDphVoucherOveride() {
        return dphVoucherOveride;
    }

    public String getDispatchCond() {
        return dispatchCond;
    }

    public String getCallCarButton() {
        return callCarButton;
    }

    public String getNoCarMsg() {
        return noCarMsg;
    }

    public ArrayList<String> getCouponType() {
        return couponType;
    }

    public String getAddrEm() {
        return addrEm;
    }

    public String getBusyFlag() {
        return busyFlag;
    }

    public int getStopCallCar() {
        return stopCallCar;
    }

    public String getBusyJump() {
        return busyJump;
    }

    /**
     * Joins the coupon types with no separator: ["B", "C"] gives "BC".
     */
    public String getStringufyCouponType() {
        StringBuilder sb = new StringBuilder();
        for (String type : couponType) {
            sb.append(type);
        }
        return sb.toString();
    }

    public String getTipKey() {
        return tipKey;
    }

    public GpsRangeBean getRange() {
        return range;
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isAutoCoupon() {
        return autoCoupon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<PayMethod> getPayMethod() {
        return payMethod;
    }

    public PayMethod getPayMethod(int index) {
        return payMethod.get(index);
    }

    public String getShow() {
        return show;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPreFare() {
        return preFare;
    }

    public MapApiType getPreFareMapApiType() {
        return preFareMapApiType;
    }

    public String getCarClass() {
        return carClass;
    }

    public String getDiscount() {
        return discount;
    }

    public boolean isReturnTrip() {
        return returnTrip;
    }

    public boolean isMailCheck() {
        return mailCheck;
    }

    public String getRouteMin() {
        return routeMin;
    }

    public String getFleetId() {
        return fleetId;
    }

    public boolean isInhibitCheck() {
        return inhibitCheck;
    }

    public boolean isButtonStopNoOffAddr() {
        return buttonStopNoOffAddr;
    }

    public boolean isFareLock() {
        return fareLock;
    }

    /**
     * "Y"/"N" form of fareLock, for places that need the flag as text.
     */
    public String getFareLock() {
        return fareLock ? "Y" : "N";
    }

    public boolean isFareCheck() {
        return fareCheck;
    }

    public String getFareCheck() {
        return fareCheck ? "Y" : "N";
    }

    public boolean isPurseCheck() {
        return purseCheck;
    }

    public boolean isShowCallCarAgent() {
        return isShowCallCarAgent;
    }

    /** The automatic-coupon switch ("coupon-auto") under its newer name. */
    public boolean isAutoCond() { return autoCoupon; }

    /** The description page (new_desc) under its newer name. */
    public String getDescriptionUrl() { return description; }

    public void setDynamicFlag(String dynamicFlag) { this.dynamicFlag = dynamicFlag; }

    public String getActId() { return actId; }

    public String getDescId() { return descId; }

    public String getDestination() { return destination; }

    public String getDriverText() { return driverText; }

    /**
     * These enable flags start true through their initializers and have no setters in this class.
     */
    public boolean isRegionPreFareEnable() { return regionPreFareEnable; }

    public boolean isRegionDflagEnable() { return regionDflagEnable; }

    public boolean isRegionCouponEnable() { return regionCouponEnable; }

    public boolean isBusyEnable() { return busyEnable; }

    public boolean isPayEnable() { return payEnable; }

    public boolean isCouponEnable() { return couponEnable; }

    public boolean isOffsetEnable() { return offsetEnable; }
}
