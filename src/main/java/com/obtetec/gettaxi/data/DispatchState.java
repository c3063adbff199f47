/*
 * Holds one taxi dispatch as the client sees it: a status code, the route points, a fare estimate,
 * timestamps and server flags. A new instance starts in the searching state, with a service phone
 * picked by app type. The setFrom methods then fill it piece by piece, each from a separate JSON
 * object, and each overwrites only the fields it reads. The getters take the origin from the first
 * route point and the destination from the last. The two status ints are volatile so that their
 * reads and writes are visible across threads.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.ServiceFee;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchState implements Serializable {
    /**
     * String flag value "1". Besides marking readOnly, setFromDispatch and setFromDispatchState
     * compare JSON text to it to decide the agent and near flags.
     */
    public static final String isReadOnly = "1";

    public static final String isNotReadOnly = "0";

    //派單中狀態
    public static final int DISPATCH_STATE_SEARCH_CAR = 0;

    //派單失敗
    public static final int DISPATCH_STATE_SEARCH_FAIL = 1;

    //派單成功
    public static final int DISPATCH_STATE_CAR_FOUND = 2;

    //車輛抵達
    public static final int DISPATCH_STATE_CAR_ARRIVE = 3;

    //車輛逾時(催趕中)
    public static final int DISPATCH_STATE_HURRY_USER = 4;

    //乘客上車
    public static final int DISPATCH_STATE_ON_CAR = 5;

    //乘客下車
    public static final int DISPATCH_STATE_OFF_CAR = 6;

    //車輛逾時(乘客取消)
    public static final int DISPATCH_STATE_CAR_ABORT = 7;

    //乘客取消
    public static final int DISPATCH_STATE_ABORT = 9;

    //乘客沒搭車離開地圖頁面
    public static final int DISPATCH_STATE_CANCEL = 100;

    //其它錯誤
    public static final int DISPATCH_STATE_ERROR = -1;

    // 目前狀態: 派單中、派單成功、車輛抵達、乘客上車 ...，參考上方STATE
    private volatile int state;

    /**
     * A second status code, kept apart from state. Both start at DISPATCH_STATE_SEARCH_CAR, but
     * setFromDispatchState updates only state, so this one changes only through a constructor or
     * setProcessState.
     */
    private volatile int processState;
    // 客服機房號碼
    private String servicePhone;

    // 行程地點
    private ArrayList<Address> point;

    // 預估費用
    private PreFare preFare;

    /**
     * How many leading route points count as reached or locked; setFromExtra sets it from the list
     * size, so it ranges from 0 to point.size().
     */
    private int arrivePoint;

    /**
     * Epoch milliseconds parsed from find_dt; it stays 0 until a parse succeeds.
     */
    private long carFoundTime;

    /**
     * Whole-number part of the tm value in a carArrive event; it stays 0 until such an event
     * arrives.
     */
    private long carArriveTime;

    private int carDelay;

    private String readOnly;

    private boolean isAgent;

    private boolean isMeterCallCar;

    private String dynamicFlag;

    private String fareMultiple;

    private String redoWid;

    private String onCarAskTime;
    private String guideUserMsg;
    private String guideUrl;

    private String bookWid;

    private boolean nearFlag;
    private Address.Dph dph;

    private String book;

    private ServiceFee serviceFee;

    /**
     * Needs TaxiApp.getAppContext() to be ready, since the service phone comes from a string
     * resource read at construction.
     */
    public DispatchState() {
        state = DISPATCH_STATE_SEARCH_CAR;
        processState = DISPATCH_STATE_SEARCH_CAR;

        String appType = TaxiApp.getAppContext().getString(R.string.appTypeNew);

        // Any appTypeNew value not listed here falls to the default branch.
        switch (appType){
            case "123":
                servicePhone = "0200000001";
                break;
            case "168":
                servicePhone = "030000002";
                break;
            case "173":
                servicePhone = "0200000003";
                break;
            default:
                servicePhone = "00000";
                break;
        }
        point = new ArrayList<>();
        preFare = null;
        arrivePoint = 0;
        carFoundTime = 0;
        carArriveTime = 0;
        carDelay = 0;
        readOnly = isNotReadOnly;
        isAgent = false;
        dynamicFlag = "";
        redoWid = "";
        onCarAskTime = "";
        guideUserMsg = "";
        guideUrl = "";
        nearFlag = false;
        serviceFee = null;
        isMeterCallCar = false;
        book = "";
    }

    /**
     * Runs this() first, so any field not passed in, such as carArriveTime or isAgent, keeps its
     * default. The given list is stored as the same reference the caller holds.
     */
    public DispatchState(int state, int process_state, String servicePhone, ArrayList<Address> point, PreFare preFare, int arrivePoint, long carFoundTime, int carDelay, String onCarAskTime) {
        this();
        this.state = state;
        this.processState = process_state;
        this.servicePhone = servicePhone;
        this.point = point;
        this.preFare = preFare;
        this.arrivePoint = arrivePoint;
        this.carFoundTime = carFoundTime;
        this.carDelay = carDelay;
        this.onCarAskTime = onCarAskTime;
    }

    /**
     * condition_phone keeps the current phone when the key is absent. Agent is true only when
     * agent is exactly "1". A missing isMeterCallCar gives an empty string and so false.
     */
    public void setFromDispatch(JSONObject jsonObject) {
        servicePhone = jsonObject.optString("condition_phone", servicePhone);
        isAgent = isReadOnly.equals(jsonObject.optString("agent", isNotReadOnly));
        dynamicFlag = jsonObject.optString("dynamic_flag", "");
        fareMultiple = jsonObject.optString("fare_multiple", "");

        JSONObject guide = jsonObject.optJSONObject("guide");
        // Guide texts are replaced only when a guide object is present; otherwise earlier values
        // remain.
        if (guide != null){
            this.guideUserMsg = guide.optString("user");
            this.guideUrl = guide.optString("Url");
        }
        isMeterCallCar = jsonObject.optString("isMeterCallCar").equals("1");
    }

    public void setFromDispatchState(JSONObject jsonObject) {
        // state and carDelay keep their current values when their keys are missing.
        state = jsonObject.optInt("state", state);

        //String to Datetime
        String carFoundTimeString = jsonObject.optString("find_dt",null);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Date carFound = null;
        // A missing find_dt (null) or text that does not match the pattern throws inside the try
        // and is swallowed, leaving carFoundTime unchanged.
        try {
            carFound = dateFormat.parse(carFoundTimeString);
            carFoundTime = carFound.getTime();
        } catch (Exception e) {
        }

        carDelay = jsonObject.optInt("car_delay", carDelay);
        servicePhone = jsonObject.optString("condition_phone", servicePhone);
        // Unlike state and carDelay, these three reset to empty or false when their keys are
        // absent, so each call reflects only the latest response.
        redoWid = jsonObject.optString("redo_wid", "");
        onCarAskTime = jsonObject.optString("onCar_askTime", "");
        nearFlag = isReadOnly.equals(jsonObject.optString("near_flag", ""));
    }

    public void setFromExtra(JSONObject jsonObject) {
        // With no points array, the current list and arrivePoint are left as they are. With one,
        // the list is rebuilt from scratch.
        JSONArray pointsJSON = jsonObject.optJSONArray("points");
        if (pointsJSON != null) {
            point = new ArrayList<>(pointsJSON.length());
            arrivePoint = 0;
            // A point is dropped when either coordinate is exactly 0, and arrivePoint below is set
            // from the list size, not from the JSON index i. For example, with points 0, 1 and 2,
            // where point 1 has gpsy 0 and point 2 is locked, point holds two entries and
            // arrivePoint becomes 2.
            for (int i = 0; i < pointsJSON.length(); i++) {
                JSONObject locationJSON = pointsJSON.optJSONObject(i);
                double latitude = locationJSON.optDouble("gpsy", 0);
                double longitude = locationJSON.optDouble("gpsx", 0);
                if (latitude != 0 && longitude != 0) {
                    Address add = new Address(locationJSON.optString("display", ""),
                            new LatLng(locationJSON.optDouble("gpsy"), locationJSON.optDouble("gpsx")),
                            locationJSON.optString("addr", ""),
                            !"0".equals(locationJSON.optString("visible", "1")),
                            locationJSON.optString("navi", ""),
                            locationJSON.optString("addr_mark", ""),
                            locationJSON.optString("addr_desc", ""),
                            locationJSON.optString("City", ""),
                            locationJSON.optString("CityArea", ""),
                            locationJSON.optString("Street", ""),
                            locationJSON.optString("number", ""),
                            locationJSON.optString("Precise", ""),
                            locationJSON.optString("postalCode", ""),
                            locationJSON.has("guide") ? new Gson().fromJson(locationJSON.optString("guide"), Address.Guide.class) : null,
                            locationJSON.has("dph") ? new Gson().fromJson(locationJSON.optString("dph"), Address.Dph.class) : null,
                            locationJSON.has("danger") ? new Gson().fromJson(locationJSON.optString("danger"), Address.Danger.class) : null,
                            locationJSON.optString("localeDisplay", "")
                    );
                    // The point is added before any check of the list size, so a locked or
                    // invisible point counts itself in arrivePoint.
                    point.add(add);
                    String lock_dt = locationJSON.optString("lock_dt", "");
                    // A point is treated as passed when it has a non-empty lock_dt or its visible
                    // flag is "0". A later unlocked point does not lower the count.
                    if (lock_dt.length() > 0 || !add.isVisible())
                        arrivePoint = point.size();
                }
            }
        }

        JSONObject fixPreFare = jsonObject.optJSONObject("fixFare");
        // A fixFare object that PreFare rejects is ignored, and the earlier estimate is kept.
        if (fixPreFare != null) {
            try {
                preFare = new PreFare(fixPreFare);
            } catch (Exception e) {
            }
        }
    }

    public void setFromEvent(JSONObject jsonObject) {
        JSONObject carArrive = jsonObject.optJSONObject("carArrive");
        if (carArrive != null && carArrive.has("tm")) {
            // The double is cast to long, dropping the fraction; for example, tm 1.9 gives 1.
            carArriveTime = (long) carArrive.optDouble("tm");
        }
    }

    public void setFromBook(JSONObject jsonObject) {
        // Keeps the raw JSON text; getBookWid parses it again on every call.
        book = jsonObject.toString();
    }

    public void setFromDph(JSONObject jsonObject) {
        // Each call replaces the previous dph object, and the same goes for serviceFee below.
        dph = new Address.Dph(jsonObject);
    }

    public void setFromDphService(JSONObject jsonObject) {
        serviceFee = new ServiceFee(jsonObject);
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public void setPoint(ArrayList<Address> point) {
        this.point = point;
    }

    /**
     * Sets only state to -1; processState keeps its value.
     */
    public void setStateError() {
        state = DISPATCH_STATE_ERROR;
    }

    public void setProcessState(int process_state) {
        this.processState = process_state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public String getOrigAddr() {
        // Returns an empty string for a null list, an empty list, or a null first entry.
        if (point == null || point.size() == 0 || point != null && point.get(0) == null)
            return "";
        // Prefers the localized display text when it is non-empty, else falls back to display.
        return point.get(0).getLocaleDisplay().length() > 0 ? point.get(0).getLocaleDisplay() : point.get(0).getDisplay();
    }

    public LatLng getOrigPosition() {
        if (point == null || point.size() == 0)
            return null;
        return point.get(0).getLocation();
    }

    public String getDestAddr() {
        String str = "";
        try {
            // At least two points are needed, so a one-point route has no destination text. Any
            // exception while reading it leaves the empty string.
            if (point != null && point.size() >= 2)
                str = point.get(point.size() - 1).getLocaleDisplay().length() > 0 ? point.get(point.size() - 1).getLocaleDisplay() : point.get(point.size() - 1).getDisplay();
        } catch (Exception e) {

        }
        return str;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public int getProcessState() {
        return processState;
    }

    public ArrayList<Address> getPoint() {
        return point;
    }

    public Address getOrigin() {
        // Returns null rather than throwing when there are no points.
        if (point == null || point.size() == 0)
            return null;
        return point.get(0);
    }

    public Address getDestination() {
        // A single point is the origin only, so it returns null here.
        if (point == null || point.size() < 2)
            return null;
        return point.get(point.size() - 1);
    }

    public PreFare getPreFare() {
        return preFare;
    }

    public void setPreFare(PreFare preFare) {
        this.preFare = preFare;
    }

    public boolean isMeterCallCar() {
        return isMeterCallCar;
    }

    public int getArrivePoint() {
        return arrivePoint;
    }

    public int getCarDelay() {
        return carDelay;
    }

    public long getCarFoundTime() {
        return carFoundTime;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setIsAgent(boolean isAgent) {
        this.isAgent = isAgent;
    }

    public boolean isAgent() {
        return isAgent;
    }

    public void setDynamicFlag(String dynamicFlag) {
        this.dynamicFlag = dynamicFlag;
    }

    public String getDynamicFlag() {
        return dynamicFlag;
    }

    public String getRedoWid() {
        return redoWid;
    }

    public String getOnCarAskTime() {
        return onCarAskTime;
    }

    public String getGuideUserMsg() {
        return guideUserMsg;
    }

    public String getGuideUrl() {
        return guideUrl;
    }

    public boolean isNearFlag() {
        return nearFlag;
    }

    public Address.Dph getDph() {
        return dph;
    }

    public ServiceFee getServiceFee() {
        return serviceFee;
    }

    public String getFareMultiple(){
        return fareMultiple;
    }

    public String getBook() {
        return book;
    }

    public String getBookWid() {
        // book starts as "", so this returns null until setFromBook has run.
        if (book == null || book.length() <= 0) {
            return null;
        } else try {
            JSONObject bookJSON = new JSONObject(book);
            // A missing book_wid gives an empty string, and the result is also stored in bookWid.
            bookWid = bookJSON.optString("book_wid");
            return bookWid;
        } catch (JSONException e) {
            // Text that does not parse as a JSONObject becomes an unchecked exception for the
            // caller.
            throw new RuntimeException(e);
        }
    }

    public long getCarArriveTime() {
        return carArriveTime;
    }
}
