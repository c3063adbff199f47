/*
 * Holds the taxi-dispatch configuration: server values read from one JSON object, with built-in
 * defaults wherever a key is missing. The JSON constructor first runs the no-arg constructor to
 * fill in the defaults. It then overwrites each field with optString/optInt/optBoolean, passing
 * the current field value as the fallback, so a missing key keeps its default. The setters turn
 * JSON arrays into the tip lists and the coupon, busy and no-car switch maps. Both constructors
 * read resources, the package name and shared preferences through TaxiApp.getAppContext(), so the
 * application context must already exist when either constructor runs.
 */
package com.obtetec.gettaxi.data;

import android.content.Context;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.CrashUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchSettings {

    /**
     * The no-arg constructor assigns this as the default busyVersion. The JSON constructor
     * replaces it with whatever string the "busy" key holds, so busyVersion is not limited to the
     * two constants.
     */
    public static String BUSY_VERSION_V0 = "V0";

    public static String BUSY_VERSION_V1 = "V1";

    /**
     * These initial messages are the fallbacks when the matching keys are absent. All of them
     * except abortMsg have literal backslash-n sequences turned into real newlines after parsing.
     */
    public String cancelMsg = "叫到車後取消多次，會被停APP叫車14天。";
    public String abortMsg = "派車中取消多次，會影響您未來APP派車權益。";
    public String lateCancelMsg = "派到車輛超過3分鐘才按取消鍵，收「出車費$20元」，補償司機白跑損失，懇請一起體諒司機辛勞。";
    public String noshowStopMsg = "因之前叫車成功後沒上車，您App停用至";
    public String cancelStopMsg = "確定取消嗎? 多次取消，司機不敢接這個地點叫車。當然不搭，還是要取消，避滿司機白跑，感謝您體諒司機辛勞。";
    public String latecancelStopMsg = "司機還沒到嗎? 要不要先按鍵與司機通話? 取消後如需用車，請重叫。您取消後，依照規定司機未到是信用不好，系統會停止派車給司機。";
    public int mapGpsDistance = 1000;
    public int rideCepDuration = 5;

    public int rideCepDurationOnCar = 5;

    /**
     * The no-arg constructor leaves service and business null. Only the JSON constructor or the
     * setters fill them, so the index getters need one of those to have run first.
     */
    public ArrayList<Service> service;
    public ArrayList<Business> business;
    /**
     * Filled by setTips. The default is the seven strings "0", "30", ... "180". busyTips stays
     * null unless tipListV2 provides a second entry.
     */
    public ArrayList<String> tips;
    public ArrayList<String> busyTips;
    public String shareSbuject = "安心乘車訊息發送方式:";
    public String shareUrl = "";
    public String csPhone;

    /**
     * The outer key is CouponSwitch.getType() and the inner key is getTypeCond(). A later entry
     * with the same pair of keys replaces the earlier one.
     */
    public HashMap<String, HashMap<String, CouponSwitch>> couponSwitch = new HashMap<>();
    public HashMap<String, BusySwitch> busySwitch = new HashMap<>();
    /**
     * This map has no initializer and neither constructor sets it. It stays null unless a non-null
     * nocar_switch array is parsed.
     */
    public HashMap<String, NoCarSwitch> noCarSwitch;

    public CallCarInfo callCarInfo;
    /**
     * Defaults to 3. When stored call-car info parses, it is taken from CallCarInfo.getMaxCar()
     * instead.
     */
    public int maxCar;

    public String showDrvFleetName;
    public String csd;

    // 官網幫助
    public String faq;

    // 電子發票
    public String eBillUrl, changePayHelpUrl;

    public int historyAddrDist;

    //會員的點數不足以進行任何一筆訂單時顯示此訊息
    public String purseMinusMsg;

    public String dispFee;
    public ArrayList<String> disableBusinessList;
    public ArrayList<String> dispFeeDlagList;
    public String purseMinAmt;
    public String couponPrompt;
    public String mpointCallCarLimit;
    public String payTelephone; // 信用卡專線

    //進行中主打客服按鈕
    public InDispatchButton inDispatchButton;

    public int historySavingCounts;

    // 約車找到司機時的詢問補充Msg
    public String bookingCarFoundMsg;

    //換信用卡使用
    public boolean isChangeCardEnable;

    public String mmp;

    public boolean enableConditionOrientation;

    // 忙碌類型 V0, V1
    public String busyVersion;

    // Zendesk是否對帳號開啟
    public boolean isZendeskEnable;

    /**
     * Defaults come first through this(). Each lookup then falls back to the field's current
     * value, so only the keys that are present change the result.
     */
    public DispatchSettings(JSONObject object) {
        this();
        this.service = Service.initByDict(object.optJSONObject("service"));
        this.business = Business.initByJsonArray(object.optJSONArray("business"));
        // Replacing the two-character sequence backslash-n lets the server send line breaks inside
        // a single-line JSON string.
        this.cancelMsg = object.optString("cancel_msg", cancelMsg).replace("\\n", "\n");
        this.lateCancelMsg = object.optString("late_cancel_msg", lateCancelMsg).replace("\\n", "\n");
        this.abortMsg = object.optString("abort_msg", abortMsg);
        this.noshowStopMsg = object.optString("noshow_stop_msg", noshowStopMsg).replace("\\n", "\n");
        this.cancelStopMsg = object.optString("cancel_stop_msg", cancelStopMsg).replace("\\n", "\n");
        this.latecancelStopMsg = object.optString("latecancel_stop_msg", latecancelStopMsg).replace("\\n", "\n");
        this.mapGpsDistance = object.optInt("map_gps_distance", mapGpsDistance);
        this.rideCepDuration = object.optInt("ride_cep_dur", rideCepDuration);
        this.rideCepDurationOnCar = object.optInt("ridecep_dur_on_car", rideCepDurationOnCar);

        // A missing changeCardEnable key gives false. optString without a fallback gives "" for
        // mmp when the key is missing.
        isChangeCardEnable = object.optBoolean("changeCardEnable", false);
        mmp = object.optString("mmp");

        // Two entries are required: index 0 drives tips and index 1 drives busyTips. With fewer
        // entries, tips keeps its default and busyTips stays null. A non-object entry
        // (NullPointerException) or a step of 0 (ArithmeticException) is caught and logged. Tips
        // may already have been replaced by the time busyTips fails.
        JSONArray tipListV2 = object.optJSONArray("tipListV2");
        if ((tipListV2 != null) && (tipListV2.length() >= 2)) {
            try {
                JSONObject tips = tipListV2.optJSONObject(0);
                setTips(tips.optInt("start"), tips.optInt("end"), tips.optInt("step"));

                JSONObject busyTipsJson = tipListV2.optJSONObject(1);
                setBusyTips(busyTipsJson.optInt("start"),
                        busyTipsJson.optInt("end"),
                        busyTipsJson.optInt("step"));
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }
        this.shareSbuject = object.optString("safe_ride_subject", shareSbuject);
        this.shareUrl = object.optString("safe_ride_url", shareUrl);
        // csPhone and payTelephone (below) both read the payTelephone key. Each keeps its own
        // app-type default when the key is absent.
        this.csPhone = object.optString("payTelephone", csPhone);
        setCouponSwitch(object.optJSONArray("coupon_switch"));
        setBusySwitch(object.optJSONArray("busy_switch"));
        setNoCarSwitch(object.optJSONArray("nocar_switch"));

        this.changePayHelpUrl = object.optString("payHelp", changePayHelpUrl);
        this.showDrvFleetName = object.optString("showDrvFleetName", showDrvFleetName);
        this.faq = object.optString("faq", faq);
        this.csd = object.optString("csd", csd);

        this.eBillUrl = object.optString("ebill", eBillUrl);
        this.historyAddrDist = object.optInt("history_addr_dist", historyAddrDist);
        this.purseMinusMsg = object.optString("purse_minus_msg", purseMinusMsg);
        // With the key absent, optString returns the default "0", which is non-empty, so the
        // second lookup falls back to dispFee ("0"). A present but empty value fails the length
        // check, and dispFee is kept.
        this.dispFee = (object.optString("new_disp_fee", "0") != null && object.optString("new_disp_fee", "0").length() > 0) ?
                object.optString("new_disp_fee", dispFee) : dispFee;
        // A comma-separated string is split into dispFeeDlagList; for example, "A,B" gives ["A",
        // "B"]. An empty value or a single space leaves the list null, as set by the no-arg
        // constructor.
        if (object.optString("disp_fee_dflag") != null && object.optString("disp_fee_dflag").length() > 0) {
            String dispFeeFlags = object.optString("disp_fee_dflag");
            if ((dispFeeFlags != null) && (dispFeeFlags.length() > 0) && (!dispFeeFlags.equals(" "))) {
                dispFeeDlagList = new ArrayList<>();
                String[] dispFeeFlag = dispFeeFlags.split(",");
                for (String s : dispFeeFlag) {
                    dispFeeDlagList.add(s);
                }
            }
        }
        // purse_minamt is preferred over dphPayChangeflag. If neither key exists, optString with
        // no fallback returns "", which replaces the default "0".
        this.purseMinAmt = object.optString(object.has("purse_minamt") ? "purse_minamt" : "dphPayChangeflag");
        this.couponPrompt = object.optString("coupon_prompt", this.couponPrompt);

        this.mpointCallCarLimit = object.optString("safe_ride_enable", mpointCallCarLimit);
        this.payTelephone = object.optString("payTelephone", payTelephone);
        // The button object is always built, even without the key. In that case its strings are
        // null and enabled is false, unlike the null that the no-arg constructor sets.
        this.inDispatchButton = new InDispatchButton(object.optJSONObject("in_dispatch_button"));

        // The fallback is the fixed 100, not the current field, though both are 100 after this().
        this.historySavingCounts = object.optInt("history_saving_counts", 100);

        this.bookingCarFoundMsg = object.optString("booking_car_found_msg", bookingCarFoundMsg);

        // 用於說明是否為android適用的變數
        // both - android與ios都可直式橫式
        this.enableConditionOrientation = object.optString("enableConditionOrientation", "").equals("android") ||
                object.optString("enableConditionOrientation", "").equals("both");

        this.busyVersion = object.optString("busy", busyVersion);

        this.isZendeskEnable = object.optBoolean("zendesk", isZendeskEnable);
    }

    /**
     * Sets every default that the JSON constructor later uses as a fallback. It needs the app
     * context for the app-type string resource and for shared preferences.
     */
    public DispatchSettings() {
        setTips(0, 180, 30);
        //預設顯示資訊
        this.shareSbuject = "安心乘車訊息發送方式:";
        this.shareUrl = "";

        couponSwitch = new HashMap<>();
        busySwitch = new HashMap<>();

        // The customer-service phone depends on the appTypeNew string resource. Any value not
        // listed gets the default branch.
        switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
            case "123":
                csPhone = "0200000001";
                break;
            case "168":
                csPhone = "030000002";
                break;
            case "173":
                csPhone = "0200000003";
                break;
            default:
                csPhone = "55555";
                break;
        }

        this.changePayHelpUrl = "";

        maxCar = 3;
        // Only this package reads stored call-car info: the "callcar_info" JSON in the "PickTeam"
        // preferences. If parsing or construction fails, the exception is ignored, callCarInfo is
        // left null and maxCar stays 3.
        if ("com.obtetec.callcar".equals(TaxiApp.getAppContext().getPackageName())) {
            if (TaxiApp.getAppContext().getSharedPreferences("PickTeam", Context.MODE_PRIVATE).contains("callcar_info")) {
                try {
                    callCarInfo = new CallCarInfo(new JSONObject(TaxiApp.getAppContext()
                            .getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("callcar_info", "")), false);
                    maxCar = callCarInfo.getMaxCar();
                } catch (Exception ignored) {
                }
            }
        }

        this.showDrvFleetName = "N";
        this.faq = "";
        this.eBillUrl = "";
        this.historyAddrDist = 0;
        this.purseMinusMsg = "";
        this.dispFee = "0";
        this.dispFeeDlagList = null;
        this.purseMinAmt = "0";
        this.couponPrompt = "";
        this.mpointCallCarLimit = "";

        // Only two app types have their own payTelephone here. Every other value, 168 included,
        // takes the default branch.
        switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
            case "123":
                this.payTelephone = "0200000001";
                break;
            case "173":
                this.payTelephone = "0200000003";
                break;
            default:
                this.payTelephone = "55555";
                break;
        }

        this.inDispatchButton = null;

        this.historySavingCounts = 100;

        this.bookingCarFoundMsg = "";

        this.mmp = "";

        this.enableConditionOrientation = false;

        this.busyVersion = BUSY_VERSION_V0;

        this.isZendeskEnable = false;
    }

    /**
     * Adds the decimal strings from start to end inclusive, stepping by offset. For example, (0,
     * 180, 30) gives 0, 30, 60, 90, 120, 150, 180. An offset of 0 throws ArithmeticException when
     * the capacity is computed. A negative capacity, such as start 10, end 0, offset 5 giving -2,
     * makes the ArrayList constructor throw IllegalArgumentException.
     */
    public final void setTips(int start, int end, int offset) {
        tips = new ArrayList<>((end - start) / offset);
        while (start <= end) {
            tips.add(String.valueOf(start));
            start += offset;
        }
    }

    /**
     * Uses the same stepping and the same capacity rules as setTips, writing to busyTips. When
     * called from the JSON constructor, an exception here is caught and logged there.
     */
    public final void setBusyTips(int start, int end, int offset) {
        busyTips = new ArrayList<>((end - start) / offset);
        while (start <= end) {
            busyTips.add(String.valueOf(start));
            start += offset;
        }
    }

    /**
     * Always replaces the whole map, and a null array gives an empty map. Non-object entries and
     * entries whose CouponSwitch constructor throws JSONException are skipped. The rest are
     * grouped by type, so two entries of the same type with different typeCond share one inner
     * map.
     */
    public final void setCouponSwitch(JSONArray array) {
        if (array == null) {
            couponSwitch = new HashMap<>();
            return;
        }
        int length = array.length();
        couponSwitch = new HashMap<>();
        for (int i = 0; i < length; i++) {
            if (array.optJSONObject(i) != null) {
                try {
                    CouponSwitch cs = new CouponSwitch(array.optJSONObject(i));
                    HashMap<String, CouponSwitch> map = new HashMap<>();
                    if (couponSwitch.get(cs.getType()) != null) {
                        map = couponSwitch.get(cs.getType());
                    }
                    map.put(cs.getTypeCond(), cs);
                    couponSwitch.put(cs.getType(), map);
                } catch (JSONException ignored) {

                }
            }
        }
    }

    /**
     * Always replaces the map, and a null array gives an empty one. Entries are keyed by type, so
     * for a duplicate type the last entry wins. A failing entry is logged with its raw text, and
     * the loop continues. The local variable shadows the field, so the put goes through
     * this.busySwitch.
     */
    public final void setBusySwitch(JSONArray array) {
        if (array == null) {
            busySwitch = new HashMap<>();
            return;
        }
        int length = array.length();
        busySwitch = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            try {
                BusySwitch busySwitch = new BusySwitch(array.getJSONObject(i));
                this.busySwitch.put(busySwitch.getType(), busySwitch);
            } catch (Exception e) {
                CrashUtil.logException(e, "busy switch", array.optString(i));
            }
        }
    }

    /**
     * A null array leaves the existing map unchanged, which is null on a new instance. Each entry
     * is stored under every string in its busyFlag array; for example, ["A", "B"] maps both keys
     * to the same object. Without flags, the entry is stored under "". Any exception stops the
     * loop and leaves the entries added so far.
     */
    public final void setNoCarSwitch(JSONArray array) {
        if (array == null) {
            return;
        }
        try {
            int length = array.length();
            noCarSwitch = new HashMap<>(length);
            for (int i = 0; i < length; i++) {
                NoCarSwitch noCarSwitch = new NoCarSwitch(array.optJSONObject(i));
                JSONArray busyFlags = array.optJSONObject(i).optJSONArray("busyFlag");
                if ((busyFlags != null) && busyFlags.length() > 0) {
                    for (int ii = 0; ii < busyFlags.length(); ii++) {
                        this.noCarSwitch.put(busyFlags.optString(ii), noCarSwitch);
                    }
                }
                else {
                    this.noCarSwitch.put("", noCarSwitch);
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * A null or empty list is ignored, and the previous list is kept.
     */
    public void setService(ArrayList<Service> service) {
        if (service == null || service.isEmpty()) return;
        this.service = service;
    }
    public ArrayList<Service> getService() {
        return service;
    }
    public Service getService(int idx) {
        return service.get(idx);
    }

    /**
     * Null is ignored. An empty list is swapped for a one-element list holding a default Business,
     * so a non-null list set here always has at least one entry.
     */
    public void setBusiness(ArrayList<Business> business) {
        if (business != null) {
            if (business.isEmpty()) business = new ArrayList<>(Collections.singletonList(new Business()));
            this.business = business;
        }
    }
    public ArrayList<Business> getBusiness() {
        return business;
    }
    public Business getBusiness(int idx) {
        return business.get(idx);
    }

    public HashMap<String, HashMap<String, CouponSwitch>> getCouponSwitch() {
        return couponSwitch;
    }

    public HashMap<String, BusySwitch> getBusySwitch() {
        return busySwitch;
    }

    public HashMap<String, NoCarSwitch> getNoCarSwitchSwitch() {
        return noCarSwitch;
    }

    public ArrayList<String> getTips() {
        return tips;
    }

    public ArrayList<String> getBusyTips() {
        return busyTips;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public String getLateCancelMsg() {
        return lateCancelMsg;
    }

    public String getAbortMsg() {
        return abortMsg;
    }

    public int getMapGpsDistance() {
        return mapGpsDistance;
    }

    public int getRideCepDuration() {
        return rideCepDuration;
    }

    public int getRideCepDurationOnCar() {
        return rideCepDurationOnCar;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getCsPhone() {
        return csPhone;
    }

    public String getNoshowStopMsg() {
        return noshowStopMsg;
    }

    public String getCancelStopMsg() {
        return cancelStopMsg;
    }

    public String getLatecancelStopMsg() {
        return latecancelStopMsg;
    }

    public CallCarInfo getCallCarInfo() {
        return callCarInfo;
    }

    public int getMaxCar() {
        return maxCar;
    }

    public void setMaxCar(int maxCar) {
        this.maxCar = maxCar;
    }

    /**
     * Replaces business directly, without setBusiness's null and empty handling. It copies the
     * member id into the member profile's phone, so callCarInfo must be non-null. maxCar is not
     * changed here.
     */
    public void setCallCarInfo(CallCarInfo callCarInfo, ArrayList<Business> business) {
        this.callCarInfo = callCarInfo;
        this.business = business;
        ((TaxiApp) (TaxiApp.getAppContext())).getMemberProfile().setPhone(callCarInfo.getMemId());
    }

    public String getShowDrvFleetName() {
        return showDrvFleetName;
    }

    public void setCsd(String csd) {
        this.csd = csd;
    }

    public String getCsd() {
        return csd;
    }

    public String geteBillUrl() {
        return eBillUrl;
    }

    public int getHistoryAddrDist() {
        return historyAddrDist;
    }

    public ArrayList<String> getDisableBusinessList() {
        return disableBusinessList;
    }

    public String getDispFee() {
        return dispFee;
    }

    public ArrayList<String> getDispFeeDlagList() {
        return dispFeeDlagList;
    }

    public String getCouponPrompt() {
        return couponPrompt;
    }

    public String getMpointCallCarLimit() {
        return mpointCallCarLimit;
    }

    public String getPayTelephone() {
        return payTelephone;
    }

    public InDispatchButton getInDispatchButton() {
        return inDispatchButton;
    }

    public String getBookingCarFoundMsg() {
        return bookingCarFoundMsg;
    }

    public int getHistorySavingCounts() {
        return historySavingCounts;
    }

    public boolean isChangeCardEnable() {
        return isChangeCardEnable;
    }

    public String getBusyVersion() {
        return busyVersion;
    }

    public boolean isZendeskEnable() {
        return isZendeskEnable;
    }

    /**
     * When the JSON is null, every string stays null and enabled stays false. The date getters
     * then return null, because parsing a null string throws and the exception is ignored.
     */
    public class InDispatchButton {
        public String display;
        public String color;
        public String action;
        public String target;
        public String startDate;
        public String endDate;
        public boolean enabled;

        public InDispatchButton(JSONObject object) {
            if (object != null) {
                this.display = object.optString("display", "");
                this.color = object.optString("color", "");
                this.action = object.optString("action", "");
                this.target = object.optString("target", "");
                this.startDate = object.optString("startDate", "");
                this.endDate = object.optString("endDate", "");
                this.enabled = object.optBoolean("enabled", false);
            }
        }

        public String getDisplay() {
            return display;
        }

        public String getColor() {
            return color;
        }

        public String getAction() {
            return action;
        }

        public String getTarget() {
            return target;
        }

        /**
         * Parses startDate as yyyy-MM-dd in the device's default time zone, which gives midnight
         * of that day. An empty or badly formed string makes the parse throw, so calendar stays
         * null and the method returns null.
         */
        public Date getStartDate() {

            Date returnValue = null;
            Calendar calendar = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(startDate);
                calendar = Calendar.getInstance();
                calendar.setTime(date);

            } catch (Exception ignore) {
            }
            if (calendar != null) {
                returnValue = calendar.getTime();
            }
            return returnValue;
        }

        /**
         * Uses the same parsing as getStartDate, applied to endDate. Callers must handle a null
         * result when the value is missing or badly formed.
         */
        public Date getEndDate() {

            Date returnValue = null;
            Calendar calendar = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(endDate);
                calendar = Calendar.getInstance();
                calendar.setTime(date);
            } catch (Exception ignore) {
            }
            if (calendar != null) {
                returnValue = calendar.getTime();
            }
            return returnValue;
        }
    }

    /**
     * Returns "" from the no-arg defaults unless purse_minus_msg was present in the JSON.
     */
    public String getPurseMinusMsg() {
        return purseMinusMsg;
    }
}
