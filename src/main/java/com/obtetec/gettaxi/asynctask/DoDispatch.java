/*
 * Places a taxi dispatch order in the background. paramToJsonString turns a DispatchInfo into one
 * nested JSON request, doInBackground posts it as the form field json and reads the status, and
 * onPostExecute hands the Result to the listener. On an OK status, each returned work id becomes a
 * Work that is put in the app's work map, stored through WorkDb and written to the history tables,
 * and the first of them becomes the focus work. Building the request also has side effects: it
 * stores the fix-fare request on the DispatchInfo, may pick a signing task, and writes preference
 * values. A failed call gives either a Result with success false or a null Result.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.SigningTask;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.HistoryLocationDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per dispatch attempt, like any AsyncTask; the DispatchInfo passed to execute is read,
 * and partly modified, on the worker thread.
 */
public class DoDispatch extends AsyncTask<DispatchInfo, Void, DoDispatch.Result> {
    public TaxiApp app;
    /**
     * Gets the Result on the UI thread; it may be null, and then nothing is notified.
     */
    public OnTaskCompleted<Result> listener;
    /**
     * Number of cars requested; it is sent as dispatch.carnum and also sizes the initial work id
     * list.
     */
    public int carNumber;

    /**
     * Outcome handed to the listener. workList is filled only on success; msg holds the server
     * text on ERR or DUAL_WID and is empty on success.
     */
    public class Result {
        public boolean success;
        public ArrayList<String> workList;
        public String msg;
        /**
         * True only for a DUAL_WID status, so a caller can tell that case apart from an ordinary
         * ERR failure.
         */
        public boolean isRedoCallCar;

        public Result(boolean success, ArrayList<String> workList, String msg, boolean isRedoCallCar) {
            this.success = success;
            this.workList = workList;
            this.msg = msg;
            this.isRedoCallCar = isRedoCallCar;
        }

        public boolean isSuccess() { return success; }
        public ArrayList<String> getWorkList() { return workList; }
        /**
         * Throws on a failed Result, because workList is null whenever success is false.
         */
        public String getWorkList(int index) { return workList.get(index); }
        public String getMsg() { return msg; }
        /**
         * The first work id on success; on failure the server's message, which the single-car
         * callers show in place of a work id.
         */
        public String getWorkId() { return success ? workList.get(0) : msg; }
        public boolean isRedoCallCar() { return isRedoCallCar; }
    }

    /**
     * Single-car dispatch, so the server is asked for one car and normally returns one work_id.
     */
    public DoDispatch(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
        carNumber = 1;
    }

    /**
     * Multi-car dispatch; the server may then answer with a wid_list holding several work ids.
     */
    public DoDispatch(TaxiApp app, OnTaskCompleted<Result> listener, int carNumber) {
        this.app = app;
        this.listener = listener;
        this.carNumber = carNumber;
    }

    @Override
    public Result doInBackground(DispatchInfo... request) {
        HttpConnection conn = new HttpConnection();
        // Only the first DispatchInfo is used; any extra arguments passed to execute are ignored.
        DispatchInfo info = request[0];
        // Built outside the try block because paramToJsonString catches its own errors and returns
        // an empty JSONObject instead of throwing. In that case the body posted below is just {}.
        JSONObject data = paramToJsonString(app, info, carNumber);
        try {
            conn.setUrl("https://cc.taxi.example/ccapp/cgi/get.do/dispatchV3");
            // The whole request travels as one form field whose value is the serialized JSON text.
            HashMap<String, String> postParameters = new HashMap<String, String>(1);
            postParameters.put("json", data.toString());
            conn.post(postParameters);
            // A response that is not valid JSON, or that has no status, throws here; the outer
            // catch handles it and the method returns null.
            JSONObject jobj = new JSONObject(conn.getResponseData());
            if ("OK".equals(jobj.getString("status"))) {
                // carNumber is only a capacity hint; the list size follows what the server
                // actually returns.
                ArrayList<String> workList = new ArrayList<String>(carNumber);
                // Multi-car answers carry wid_list, for example ["W1","W2"], which gives two
                // works. Without it the single work_id string is used, so exactly one work is
                // created.
                JSONArray wsArray = jobj.optJSONArray("wid_list");
                if (wsArray != null) {
                    for (int i = 0; i < wsArray.length(); i++) {
                        workList.add(wsArray.getString(i));
                    }
                } else {
                    workList.add(jobj.getString("work_id"));
                }

                // Each work id gets its own Work, map entry, database row and history rows. All of
                // them share the same DispatchInfo, so every work carries the same points and
                // payment data.
                for (int i = 0; i < workList.size(); i++) {
                    String workId = workList.get(i);
                    Work work = new Work(workId, info);
                    work.getDispatchState().setServicePhone(info.getSelectedCondition().getPhone());
                    work.getDispatchState().setPoint(info.getPoint());
                    // Reads the pay section back from the request that was sent, so pay_method_v2
                    // is whatever paramToJsonString put there, for example ANDROIDPAY or a
                    // third-party provider name. When the request fell back to an empty object,
                    // pay state is left unset.
                    JSONObject payObj = data.optJSONObject("pay");
                    if (payObj != null) {
                        work.getPayState().setPaymethod(info.getSelectedPayMethod().getPayUi(), payObj.optString("pay_method_v2", ""));
                        JSONObject ccardObj = data.optJSONObject("ccard");
                        // card_no in the request is the encoded number from getEncodeNum, or an
                        // empty string for non-card payments.
                        work.getPayState().setCard(ccardObj != null ? ccardObj.optString("card_no", "") : "", info.getCreditCardBonus());
                    }
                    // Agent mode needs both the condition to offer it and the user to have chosen
                    // "1"; this matches how the agent field was sent.
                    if (info.getSelectedCondition().isShowCallCarAgent() && info.getIsCarCallAgent().equals("1")) {
                        work.getDispatchState().setIsAgent(true);
                    }
                    // Only the first work of a multi-car order becomes the focus work.
                    if (i == 0) app.setFocusWork(work);
                    // Keyed by work id, so a repeated id replaces the earlier Work in the app's
                    // map.
                    app.getWorkList().put(workId, work);
                    // The database is opened and closed once per work id, not once for the whole
                    // batch.
                    WorkDb workDb = new WorkDb(app);
                    workDb.open();
                    workDb.insert(work);
                    workDb.close();

                    // Label stored in history: it starts as the pay method title, a welfare name
                    // replaces it, and card or signing details below can replace it again.
                    String contentText = new PayMethod(info.getSelectedPayMethod().getPayUi(), "").getTitle();
                    if (info.getSelectedWelfare() != null) {
                        contentText = info.getSelectedWelfare().getName();
                    }
                    if (info.getSelectedPayMethod().getPayUi() == 1) {
                        PayCardBean payCardBean = info.getCreditCard();
                        // For card payments, the label is the memo, or the bank name when the memo
                        // is empty, followed by the last digits of the card. Example: memo empty,
                        // bank "B", number ending 3456 gives "B-3456"; AE uses five digits instead
                        // of four. Card types not listed keep the earlier label.
                        switch (payCardBean.getCardType()) {
                            case "JCB":
                                contentText = String.format("%s-%s", payCardBean.getMemoInfo() == null || payCardBean.getMemoInfo().length() == 0 ? payCardBean.getBankName() : payCardBean.getMemoInfo(), payCardBean.getCardNum().substring(payCardBean.getCardNum().length() - 4));
                                break;
                            case "VISA":
                                contentText = String.format("%s-%s", payCardBean.getMemoInfo() == null || payCardBean.getMemoInfo().length() == 0 ? payCardBean.getBankName() : payCardBean.getMemoInfo(), payCardBean.getCardNum().substring(payCardBean.getCardNum().length() - 4));
                                break;
                            case "MASTER":
                                contentText = String.format("%s-%s", payCardBean.getMemoInfo() == null || payCardBean.getMemoInfo().length() == 0 ? payCardBean.getBankName() : payCardBean.getMemoInfo(), payCardBean.getCardNum().substring(payCardBean.getCardNum().length() - 4));
                                break;
                            case "AE":
                                contentText = String.format("%s-%s", payCardBean.getMemoInfo() == null || payCardBean.getMemoInfo().length() == 0 ? payCardBean.getBankName() : payCardBean.getMemoInfo(), payCardBean.getCardNum().substring(payCardBean.getCardNum().length() - 5));
                                break;
                            case "ANDROIDPAY":
                                contentText = payCardBean.getCardNum();
                                break;
                            case "ThirdPay":
                                contentText = payCardBean.getMemoInfo();
                                break;
                        }
                    } else if (info.getSelectedPayMethod().getPayUi() == 4 && info.getSigning().getMode().equals("2")) {
                        contentText = "儲值型簽單";
                    } else if (info.getSelectedPayMethod().getPayUi() == 4 && info.getSigning().getMode().equals("3")) {
                        contentText = "即付型簽單";
                    }

                    // History errors are only logged, so a failed history write never turns a
                    // successful dispatch into a failure.
                    HistoryDb historyDb = new HistoryDb(app);
                    historyDb.open();
                    try {
                        // The driver-mid flag is 1 only when the app holds scheme data with a
                        // non-empty driver_mid, which matches the case where the request included
                        // specifyDrv.
                        historyDb.insert(new History(
                                workId, info.getPoint(), UiHelper.Map2Str(info.getDriverText()),
                                info.getExtraMessage(), 0, contentText,
                                info.getSelectedCondition().getPhone(),
                                app.getSchemeData() != null && app.getSchemeData().containsKey("driver_mid") && app.getSchemeData().getString("driver_mid", "").length() > 0 ? 1 : 0,
                                0, info.getTip()));
                        // Only points whose display text is longer than three characters are
                        // saved, and the driver text and extra message go with the first point
                        // only. A new HistoryLocationDb is opened and closed for each point.
                        for (int j = 0; j < info.getPoint().size(); j++) {
                            HistoryLocationDb historyLocationDb = new HistoryLocationDb(app);
                            historyLocationDb.open();
                            if (info.getPoint().get(j).getDisplay().length() > 3) {
                                historyLocationDb.insert(info.getPoint().get(j), j == 0 ? UiHelper.Map2Str(info.getDriverText()) : "", j == 0 ? info.getExtraMessage() : "");
                            }
                            historyLocationDb.close();
                        }
                    } catch (Exception ex) {
                        CrashUtil.logException(ex);
                    }
                    // Sits outside the inner try, so the history database is closed even when an
                    // insert throws an Exception.
                    historyDb.close();
                }

                // When the signing requires addresses, the pickup and drop-off coordinates are
                // kept in the PickTeam preferences for later use. Each side is saved only when its
                // latitude is greater than zero.
                if (info.getSelectedPayMethod().getPayUi() == 4 && info.getSigning() != null &&info.getSigning().isAddrMust()) {


                    if (info.getOrigin() != null && info.getOrigin().getLocation() != null && info.getOrigin().getLocation().latitude > 0 ) {
                        // Latitude and longitude are written in two separate edits, and each one
                        // applies on its own.
                        app.getSharedPreferences("PickTeam", 0).edit().putString("ebill_on_addr_latitude", String.valueOf(info.getOrigin().getLocation().latitude)).apply();
                        app.getSharedPreferences("PickTeam", 0).edit().putString("ebill_on_addr_longitude", String.valueOf(info.getOrigin().getLocation().longitude)).apply();
                    }

                    if (info.getDestination() != null && info.getDestination().getLocation() != null && info.getDestination().getLocation().latitude > 0) {
                        app.getSharedPreferences("PickTeam", 0).edit().putString("ebill_off_addr_latitude", String.valueOf(info.getDestination().getLocation().latitude)).apply();
                        app.getSharedPreferences("PickTeam", 0).edit().putString("ebill_off_addr_longitude", String.valueOf(info.getDestination().getLocation().longitude)).apply();
                    }

                }
                // Success carries an empty message; the caller reads the ids from workList or
                // through getWorkId.
                return new Result(true, workList, "", false);

            } else if ("ERR".equals(jobj.getString("status"))) {
                // A server-side rejection: workList is null and msg holds the server's text, or an
                // empty string when it sent none.
                return new Result(false, null, jobj.optString("msg", ""), false);
            } else if ("DUAL_WID".equals(jobj.getString("status"))) {
                // Same shape as ERR, but marked so the caller can offer to call the car again.
                return new Result(false, null, jobj.optString("msg", ""), true);
            } else {
                // Unknown status: it is logged with the server msg, or "(null)" when none was
                // sent, and control falls through to return null.
                CrashUtil.logException(new Exception(), "dispatch", jobj.optString("msg", "(null)"));
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        // Reached after any exception or unknown status, so listeners must treat a null Result as
        // a failure of its own kind.
        return null;
    }

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null) listener.onTaskCompleted(result);
    }

    /**
     * Converts each Address into the server's point format. Full and display both carry the
     * display text; addr falls back to the display text when the address is empty; gpsx is the
     * longitude and gpsy the latitude. A point with no location throws, which aborts the whole
     * request build.
     */
    public static JSONArray pointToJson(ArrayList<Address> point) throws Exception {
        JSONArray jarr = new JSONArray();
        for (Address p : point) {
            JSONObject jobjAddr = new JSONObject();
            jobjAddr.put("Full", p.getDisplay());
            jobjAddr.put("display", p.getDisplay());
            jobjAddr.put("addr", p.getAddress().length() > 0 ? p.getAddress() : p.getDisplay());
            jobjAddr.put("City", p.getCountry());
            jobjAddr.put("gpsx", p.getLocation().longitude);
            jobjAddr.put("gpsy", p.getLocation().latitude);
            jobjAddr.put("visible", (p.isVisible() ? "1" : "0"));
            jobjAddr.put("Precise", p.getPrecise());
            jobjAddr.put("navi", p.getNavi());
            jobjAddr.put("Address", p.getAddress());
            // localeDisplay is sent only when it is non-empty, so consumers must treat the key as
            // optional.
            if (p.getLocaleDisplay().length() > 0) jobjAddr.put("localeDisplay", p.getLocaleDisplay());

            jarr.put(jobjAddr);
        }
        return jarr;
    }

    /**
     * Turns a PreFare into the fixFare object. With a PreFare, every fare field is copied along
     * with a coupon sub-object. With null, empty-string placeholders are used, and some keys are
     * spelled differently (oldFare, tollFare, uuid, duration), so readers of fixFare must accept
     * both shapes.
     */
    public static JSONObject preFareToJson(PreFare preFare) throws Exception {
        JSONObject jobj = new JSONObject();
        if (preFare != null) {
            jobj.put("old_fare", preFare.getOldFare());
            jobj.put("fare", preFare.getFare());
            // ebill_fare is sent only when it is positive; zero or negative values leave the key
            // out.
            if (preFare.getEbillFare()>0) jobj.put("ebill_fare", preFare.getEbillFare());
            jobj.put("dynamic_flag_flag", preFare.getDynamicFlagFlag());
            jobj.put("dynamic_flag", preFare.getDynamicFlag());
            jobj.put("dispatch_cond_flag", preFare.getDispatchCondFlag());
            jobj.put("dispatch_cond", preFare.getDispatchCond());
            jobj.put("memo", "");
            jobj.put("need_time", preFare.getNeedTime());
            jobj.put("toll_fare", preFare.getTollFare());
            jobj.put("fareid",preFare.getUuid());
            jobj.put("car_class",preFare.getCarClass());
            jobj.put("route_min",preFare.getRouteMin());
            jobj.put("discount_formula", preFare.getDiscountFormula());
            jobj.put("travel_time", preFare.getTravelTime());
            jobj.put("travel_length", preFare.getTravelLength());
            jobj.put("return_trip", preFare.getReturnTrip());
            jobj.put("discount_mode", preFare.getDiscountMode());
            jobj.put("raw_fare", preFare.getRawFare());
            jobj.put("route_api", preFare.getRouteApi());
            jobj.put("drv_msg", preFare.getDrvMsg());
            jobj.put("drv_fare", preFare.getDrvFare());
            jobj.put("fare_lock", preFare.getFareLock());
            jobj.put("fare_check", preFare.getFareCheck());
            jobj.put("drv_enter_max", preFare.getDrvEnterMax());
            jobj.put("discount_flag", preFare.getDiscountFlag());
            jobj.put("drv_income", preFare.getDrvIncome());
            jobj.put("isMeterFare", preFare.isMeterFare());
            jobj.put("fare_multiple", preFare.getFareMultiple());
            // The coupon sub-object has its own try, so a failure there is logged and only the
            // coupon is lost, not the rest of the fare.
            try {
                JSONObject couponObj = new JSONObject();
                couponObj.put("callflag", preFare.getCallflag());
                couponObj.put("amt", preFare.getAmt());
                couponObj.put("dynamic_flag", preFare.getDynamicFlag());
                couponObj.put("dynamic_flag_flag", preFare.getDynamicFlagFlag());
                jobj.put("coupon", couponObj);
            } catch (Exception ex) {
                CrashUtil.logException(ex);
            }
        } else {
            jobj.put("oldFare", "");
            jobj.put("fare", "");
            jobj.put("tollFare", "");
            jobj.put("discount_formula", "");
            jobj.put("dynamic_flag_flag", "");
            jobj.put("dynamic_flag", "");
            jobj.put("dispatch_cond_flag", "");
            jobj.put("dispatch_cond", "");
            jobj.put("uuid", "");
            jobj.put("memo", "");
            jobj.put("route_min", "");
            jobj.put("car_class", "");
            jobj.put("discount_mode", "");
            jobj.put("return_trip", "");
            jobj.put("need_time", "");
            jobj.put("route_api", "");
            jobj.put("duration", "");
        }
        return jobj;
    }

    /**
     * Parses the booking string on each call; invalid JSON throws JSONException to the caller.
     */
    public static JSONObject bookInfoToJson(String bookInfo) throws Exception {
        return new JSONObject(bookInfo);
    }

    /**
     * Builds the dispatch request from DispatchInfo and app state. The sections are dispatch,
     * cust_info, pay, ccard, ezpay, icpay, pxpay2, dpoint, coupon, voucher, extra_json and
     * analysis, plus optional specifyDrv, book, dph_site, danger, dph_svc and fixfare_request. Any
     * exception in the main block gives an empty JSONObject instead.
     */
    public static JSONObject paramToJsonString(TaxiApp app, DispatchInfo param, int carNumber) {
        StringBuilder ifell = null;

        param.getSelectedBusiness();
        PayMethod payMethod;
        // Picks the pay method that is sent: the default PayMethod in call-car mode, an EasyCard
        // method carrying the welfare's dispatch condition and name when a welfare is selected,
        // and otherwise the user's selection. Some later checks read getSelectedPayMethod directly
        // rather than this value.
        if (TaxiApp.isCallCar()) {
            payMethod = new PayMethod();
        } else {
            if (param.getSelectedWelfare() != null) {
                payMethod = PayMethod.PayMethodEasyCard();
                payMethod.setDispatchCond(param.getSelectedWelfare().getDispatchCond());
                payMethod.setTitle(param.getSelectedWelfare().getName());
            } else {
                payMethod = param.getSelectedPayMethod();
            }
        }

        Condition condition = param.getSelectedCondition();
        // ifell collects the free-text note for the driver, in this order: condition text, driver
        // text map, extra message, booking Memo, service fee message, offset name, hail message.
        // Example: condition text "A", no map, and extra message "B" give "A，B".
        ifell = new StringBuilder();

        if (condition.getDriverText() != null && condition.getDriverText().length() > 0) {
            if (ifell.length() > 0)
                ifell.append("，");
            ifell.append(condition.getDriverText());
        }
        if (param.getDriverText() != null && param.getDriverText().size() > 0) {
            ifell.append(UiHelper.Map2Str(param.getDriverText()));
        }
        if (param.getExtraMessage() != null && param.getExtraMessage().length() > 0) {
            if (ifell.length() > 0)
                ifell.append("，");
            ifell.append(param.getExtraMessage());
        }

        try {
            // A booking Memo is appended without a separator. Parse errors are swallowed, and a
            // missing Memo adds nothing because optString then returns an empty string.
            if (param.getJsonBookInfo() != null) {
                if (bookInfoToJson(param.getJsonBookInfo()).optString("Memo") != null) {
                    //有Memo附加到司機資訊
                    ifell.append(bookInfoToJson(param.getJsonBookInfo()).optString("Memo"));
                }
            }
        } catch (Exception ex) {
        }

        if (param.getServiceFee() != null && param.getServiceFee().getServiceFeeMsg().length() > 0) {
            ifell.append(param.getServiceFee().getServiceFeeMsg());
        }
        // The offset name goes into the note only when the condition has no act id, the pay UI is
        // not 3, 4 or 7, and an offset with a non-empty id is chosen. The same test guards the
        // offset fields in the pay section.
        if ((param.getSelectedCondition().getActId().length() == 0 && param.getSelectedPayMethod().getPayUi() != 3 && param.getSelectedPayMethod().getPayUi() != 4 && param.getSelectedPayMethod().getPayUi() != 7 && (param.getOffset() != null) && param.getOffset().getId().length() > 0)) {
            ifell.append(param.getOffset().getName());
        }

        // Hail scheme data counts only for ten minutes, 600000 ms, after scheme_hail_time. With
        // the default 0, the difference is huge and the hail text and data are skipped.
        long hailSchemeTime =  app.getSharedPreferences("PickTeam", 0).getLong("scheme_hail_time", 0);
        app.getSharedPreferences("PickTeam", 0).getLong("scheme_time", 0);
        if ((param.getExtraMessageHail() != null && param.getExtraMessageHail().length() > 0) && (System.currentTimeMillis()-hailSchemeTime <=1000*60*10)) {
            if (ifell.length() > 0) ifell.append("，");
            ifell.append(param.getExtraMessageHail());
        }

        try {
            // Every section object is created up front and attached at the end even when it stays
            // empty, so the server always sees the full set of keys.
            JSONObject jobj = new JSONObject();
            JSONObject jdispatch = new JSONObject();
            JSONObject jcustInfo = new JSONObject();
            JSONObject jcoupon = new JSONObject();
            JSONObject jpay = new JSONObject();
            JSONObject jezpay = new JSONObject();
            JSONObject jicpay = new JSONObject();
            JSONObject jpxpay2 = new JSONObject();
            JSONObject jccard = new JSONObject();
            JSONObject jvoucher = new JSONObject();
            JSONObject jextraJson = new JSONObject();
            JSONObject jdpoint = new JSONObject();
            JSONObject janalysis = new JSONObject();

            jdispatch.put("phone", app.getPhone());
            // callcar_phone is sent only in call-car mode and comes from the stored PickTeam
            // phone, not from app.getPhone.
            if (TaxiApp.isCallCar()) {
                jdispatch.put("callcar_phone", app.getSharedPreferences("PickTeam", 0).getString("phone", ""));
            }
            jdispatch.put("fleet_id", condition.getFleetId());
            jdispatch.put("condition_code", condition.getCode());
            jdispatch.put("condition_phone", condition.getPhone());
            jdispatch.put("data_fleet", condition.getDataFleet());
            jdispatch.put("source", app.getString(R.string.appTypeNew));
            jdispatch.put("os_type", "android");
            jdispatch.put("app_ver", app.getVersionName());
            // When the origin has a dph entry with a non-empty alert, its dynamic flag and
            // dispatch condition replace the condition's values. The same test is repeated for
            // dispatch_cond and for the dph_site section.
            if (param.getOrigin().getDph() != null && param.getOrigin().getDph().getAlert() != null && param.getOrigin().getDph().getAlert().length() > 0){
                jdispatch.put("dynamic_flag", param.getOrigin().getDph().getDynamicFlag());
            } else {
                jdispatch.put("dynamic_flag", condition.getDynamicFlag());
            }
            jdispatch.put("pay_method", String.valueOf(payMethod.getPayUi()));
            if (param.getOrigin().getDph() != null && param.getOrigin().getDph().getAlert() != null && param.getOrigin().getDph().getAlert().length() > 0){
                jdispatch.put("dispatch_cond", param.getOrigin().getDph().getCond());
            } else {
                jdispatch.put("dispatch_cond", condition.getDispatchCond());
            }

            jdispatch.put("group", app.getGroup());
            jdispatch.put("set_id", param.getSetId());
            jdispatch.put("addr_em", condition.getAddrEm());
            jdispatch.put("group_hunting", app.getMemberProfile().getGroupHuntingString());
            jdispatch.put("addr", param.getOrigin().getAddress());
            // Coordinates use six decimals and a fixed locale, so the text does not depend on the
            // device's locale settings.
            jdispatch.put("long", String.format(Locale.TAIWAN, "%.06f", param.getOrigin().getLocation().longitude));
            jdispatch.put("lati", String.format(Locale.TAIWAN, "%.06f", param.getOrigin().getLocation().latitude));
            String dest = condition.getDestination();
            // A destination fixed by the condition wins and is sent with empty GPS fields.
            // Otherwise the chosen destination is used, or empty strings when there is none.
            if (dest != null && dest.length() > 0) {
                jdispatch.put("destination", dest);
                jdispatch.put("dest_gps_x", "");
                jdispatch.put("dest_gps_y", "");
            } else {
                jdispatch.put("destination", param.getDestination() == null ? "" : param.getDestination().getDisplay());
                jdispatch.put("dest_gps_x", param.getDestination() == null ? "" : String.format(Locale.TAIWAN, "%.06f", param.getDestination().getLocation().longitude));
                jdispatch.put("dest_gps_y", param.getDestination() == null ? "" : String.format(Locale.TAIWAN, "%.06f", param.getDestination().getLocation().latitude));
            }
            jdispatch.put("deviceToken", app.getFcmToken());
            jdispatch.put("driver_text", ifell);
            jdispatch.put("easycard", "");
            jdispatch.put("memo", "");
            jdispatch.put("uuid", app.uuid);
            jdispatch.put("Navi", param.getOrigin().getNavi());
            jdispatch.put("addr_mark", param.getOrigin().getName());
            jdispatch.put("addr_desc", param.getOrigin().getDesc());
            jdispatch.put("carnum", carNumber);
            // Only the first system locale is checked: a "zh" language sends zh-TW, and every
            // other language sends en-US.
            jdispatch.put("lang", "zh".equals(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage()) ? "zh-TW" : "en-US");
            jdispatch.put("short_phone", app.getShortPhone());
            jdispatch.put("tokenFcm", app.getFcmToken());
            jdispatch.put("refAccountId", "");
            jdispatch.put("driver_phone", param.getSelectedCondition().getPhone());
            jdispatch.put("test_api", app.getMemberProfile().getTestApi());
            // The user's agent choice is sent only when the condition offers agent calls;
            // otherwise it is "0".
            jdispatch.put("agent", param.getSelectedCondition().isShowCallCarAgent() ? param.getIsCarCallAgent() : "0");
            Location myLocation = UiHelper.getLocation(app);
            // Empty strings are sent when UiHelper has no location. user_gps_dt is the time the
            // request is built, not the time of the fix.
            jdispatch.put("user_x", myLocation==null?"":String.format(Locale.TAIWAN, "%.06f", myLocation.getLongitude()));
            jdispatch.put("user_y", myLocation==null?"":String.format(Locale.TAIWAN, "%.06f", myLocation.getLatitude()));
            jdispatch.put("user_gps_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())));
            jdispatch.put("idtrace", app.getIdTrace()!=null?app.getIdTrace():"");
            jdispatch.put("redo_tel_cfm", app.isCallMoreCarVerify?"1":"");
            // A dispatch fee is added only for non-partner apps whose pay UI is not 4 or 8, when
            // the fee is above zero and the fare is locked. A fee string that is not a number
            // throws, and the whole request becomes an empty object.
            if (!app.isPartner()) {
                if (payMethod.getPayUi() != 4 && payMethod.getPayUi() != 8 && Integer.valueOf(app.getDispatchSettings().getDispFee()).intValue() > 0 && param.isPayLock()) {
                    jdispatch.put("disp_fee", app.getDispatchSettings().getDispFee());
                }
            }
            jdispatch.put("gps_precise", param.getOrigin().getPrecise());
            if(param.getSelectedCondition().isPreFare() && param.getPreFare()!=null){
                jdispatch.put("fare_multiple", param.getPreFare().getFareMultiple());
            }
            // "0" when the condition uses a pre-fare and "1" for a metered call; fare_multiple
            // above is added only in the pre-fare case.
            jdispatch.put("isMeterCallCar", param.getSelectedCondition().isPreFare()?"0":"1");

            if (param.getOrigin().getGuide() != null) {
                JSONObject guideObj = new JSONObject();
                guideObj.put("Url", param.getOrigin().getGuide().getGuideUrl());
                guideObj.put("driver", param.getOrigin().getGuide().getDriverMsg());
                guideObj.put("user", param.getOrigin().getGuide().getUserMsg());
                jdispatch.put("guide", guideObj);
            }

            if (app.getMemberProfile() != null && app.getMemberProfile().getCustId() != null) {
                jcustInfo.put("custid", app.getMemberProfile().getCustId());
            }

            // Inside the ten-minute hail window, refAccountId becomes an object built from the
            // stored scheme_hail_data. tidjson.tcmd maps to cmd, and sid, sn, tag, com and ref are
            // copied only when non-empty. Parse errors are logged and leave the earlier empty
            // refAccountId in place.
            if (System.currentTimeMillis() - hailSchemeTime <= 1000*60*10) {
                try {
                    JSONObject tidJson = new JSONObject();
                    JSONObject txsc = new JSONObject(app.getSharedPreferences("PickTeam", 0).getString("scheme_hail_data", ""));
                    JSONObject json = txsc.optJSONObject("tidjson");
                    if (json != null) {
                        String val;
                        val = json.optString("tcmd", "");
                        if (val.length() > 0) {
                            tidJson.put("cmd", val);
                        }
                    }
                    String val;
                    val = txsc.optString("sid", "");
                    if (val.length() > 0) tidJson.put("sid", val);

                    val = txsc.optString("sn", "");
                    if (val.length() > 0) tidJson.put("sn", val);
                    val = txsc.optString("tag", "");
                    if (val.length() > 0) tidJson.put("tag", val);
                    val = txsc.optString("com","");
                    if (val.length() > 0) tidJson.put("com", val);
                    val = txsc.optString("ref", "");
                    if (val.length() > 0) tidJson.put("ref", val);

                    jdispatch.put("refAccountId", tidJson);
                } catch (Exception ex) {
                    CrashUtil.logException(ex);
                }
            }

            // Scheme data held by the app counts for ten minutes after its time value. Because
            // this block runs after the hail block, a non-null refObj here replaces the hail
            // refAccountId.
            if (app.getSchemeData() != null && (System.currentTimeMillis() - app.getSchemeData().getLong("time")) <= 1000*60*10) {
                app.getSchemeData().getString("type");

                // A driver mid from the scheme asks for that driver through a top-level specifyDrv
                // object, not through the dispatch section.
                String schemeDriverMid = app.getSchemeData().getString("driver_mid", "");
                if (schemeDriverMid.length() > 0) {
                    JSONObject schemeDidObj = new JSONObject();
                    schemeDidObj.put("mid", schemeDriverMid);

                    jobj.put("specifyDrv", schemeDidObj);
                }

                JSONObject refObj = null;
                try {
                    // The sid entry holds JSON text. Its inner sid has any {REF}, %REF% or
                    // mixed-bracket form replaced by the recommend code. Example: "x%REF%" with
                    // code "C1" becomes "xC1". A parse failure leaves refObj null, and then the
                    // keys below create it only when needed.
                    JSONObject json = new JSONObject(app.getSchemeData().getString("sid", ""));
                    refObj = new JSONObject();
                    String sid = json.optString("sid", "");
                    if (sid.length() > 0) {
                        //跑一次map 處理 {{REF}} 這個字
                        Recommend rec = app.getRecommend();
                        sid = sid.replaceAll("[{%]REF[}%]", rec.getCode());
                        json.put("sid", sid);
                    }
                    refObj.put("sidjson", json);
                } catch (Exception ex) {
                    // sid data is optional
                }
                String sn = app.getSchemeData().getString("sn", "");
                if (sn.length() > 0) {
                    if (refObj == null) refObj = new JSONObject();
                    refObj.put("sn", sn);
                }
                String tag = app.getSchemeData().getString("tag", "");
                if (tag.length() > 0) {
                    if (refObj == null) refObj = new JSONObject();
                    refObj.put("tag", tag);
                }
                String com = app.getSchemeData().getString("com", "");
                if (com.length() > 0) {
                    if (refObj == null) refObj = new JSONObject();
                    refObj.put("com", com);
                }
                String ref = app.getSchemeData().getString("ref", "");
                if (ref.length() > 0) {
                    if (refObj == null) refObj = new JSONObject();
                    refObj.put("ref", ref);
                }
                // refAccountId is replaced only when at least one scheme value produced refObj;
                // otherwise the earlier value stays.
                if (refObj != null) jdispatch.put("refAccountId", refObj);
            }

            jpay.put("pay_method", String.valueOf(payMethod.getPayUi()));
            jpay.put("pay_method_v2", "");
            jpay.put("tip", String.valueOf(param.getTip()));
            // With no tip the memo is empty; otherwise it is the confirm-tip string with @tips
            // replaced by the amount, for example 50.
            jpay.put("memo", param.getTip()==0?"":app.getString(R.string.call_car_confirm_tip).replace("@tips", String.valueOf(param.getTip())));
            jpay.put("dynamic_flag_flag", payMethod.getDynamicFlagFlag());
            jpay.put("dynamic_flag", payMethod.getDynamicFlag());
            jpay.put("dispatch_cond_flag", payMethod.getDispatchCondFlag());
            jpay.put("dispatch_cond", payMethod.getDispatchCond());
            jpay.put("data_fleet_flag", payMethod.getFleetFlag());
            jpay.put("data_fleet", payMethod.getFleet());
            if(param.getSelectedWelfare()!=null){
                jpay.put("welfare", param.getSelectedWelfare().getName());//加上福委單請求
                jpay.put("welfare_url", param.getSelectedWelfare().getUrl());
            }
            // Matches the offset test used for the driver note, plus a null check on the id;
            // offsetEnable is sent in every case.
            if ((param.getSelectedCondition().getActId().length() == 0 && param.getSelectedPayMethod().getPayUi() != 3 && param.getSelectedPayMethod().getPayUi() != 4 && param.getSelectedPayMethod().getPayUi() != 7
                    && (param.getOffset() != null) && param.getOffset().getId() != null && param.getOffset().getId().length() > 0)) {
                jpay.put("offset", param.getOffset().getId());
                jpay.put("offsetName",param.getOffset().getName());
            }
            jpay.put("offsetEnable",param.isOffsetEnable()?"1":"0");
            // The e-wallet version tag depends on the pay UI; signing mode "2" also sets it
            // further down.
            if (payMethod.getPayUi() == 5) {
                jpay.put("ver_e-wallet", "20220411");
            } else if (payMethod.getPayUi() == 7) {
                jpay.put("ver_e-wallet", "dpointP2");
            }

            // Card fields start empty with the tappay gateway and are filled only in the card
            // branch below.
            jccard.put("card_no", "");
            jccard.put("card_no_4", "");
            jccard.put("card_no_6", "");
            jccard.put("card_type", "");
            jccard.put("cc_reward", "");
            jccard.put("cc_key", "");
            jccard.put("cc_token", "");
            jccard.put("cc_gw", "tappay");

            PayCardBean payCardBean;
            // The card branch runs for pay UI 1, for pay UI 8 with the reimburse card, and for pay
            // UI 4 in signing mode "3" with a credit card that is not ThirdPay. A null card in the
            // first or last case throws, and the request becomes empty.
            if (payMethod.getPayUi() == 1 ||
                    (payMethod.getPayUi() == 4 && param.getSigning().getMode().equals("3") && param.getCreditCard() != null && !param.getCreditCard().getCardType().equals("ThirdPay")) || (payMethod.getPayUi() == 8)) {

                if (payMethod.getPayUi() == 8) {
                    payCardBean = param.getReimburseCardBean();
                } else {
                    payCardBean = param.getCreditCard();
                }
                // ANDROIDPAY sets only pay_method_v2. ThirdPay uses the card number field as the
                // provider name and fills that provider's token section. Every other type fills
                // the ccard section.
                if ("ANDROIDPAY".equals(payCardBean.getCardType())) {
                    jpay.put("pay_method_v2", payCardBean.getCardType());
                } else if ("ThirdPay".equals(payCardBean.getCardType())) {
                    jpay.put("pay_method_v2", payCardBean.getCardNum());
                    if ("ezpay".equals(payCardBean.getCardNum())) {
                        jezpay.put("token", payCardBean.getCardToken());
                    } else if ("icashpay".equals(payCardBean.getCardNum())) {
                        jicpay.put("token", payCardBean.getCardToken());
                    } else if ("pxpay2".equals(payCardBean.getCardNum())) {
                        jpxpay2.put("bindingToken",app.getSharedPreferences("BankSetting", 0).getString("PxPayToken", ""));
                        jpxpay2.put("authDebitToken",param.getPxpayToken());
                    }
                } else {
                    String cardNum = payCardBean.getCardNum();
                    jccard.put("card_no", payCardBean.getEncodeNum());
                    // AE cards send their last five digits and other cards their last four, plus
                    // the first six. Example: number 1234567890123456 gives card_no_4 "3456" and
                    // card_no_6 "123456". A number shorter than six characters throws.
                    int checkNumIndex = "AE".equals(payCardBean.getCardType()) ? 5 : 4;
                    jccard.put("card_no_4", cardNum.substring(cardNum.length() - checkNumIndex));
                    jccard.put("card_no_6", cardNum.substring(0, 6));
                    jccard.put("card_type", payCardBean.getCardType());
                    jccard.put("cc_reward", param.getCreditCardBonus() ? "1" : "");
                    jccard.put("cc_key", payCardBean.getCardKey());
                    jccard.put("cc_token", payCardBean.getCardToken());
                    jccard.put("cc_gw", "tappay");
                    // The card is remembered as recently used while the request is still being
                    // built, before the dispatch has succeeded.
                    app.getSharedPreferences("BusSetting", 0).edit().putString("recentUsedCard", String.valueOf(payCardBean.getId())).apply();
                }
            }

            PayCouponBean coupon = param.getCoupon();
            jcoupon.put("gacha", "0");
            // The coupon is blanked when there is none, when the condition forbids coupons, or
            // when the pay UI is 4, 7 or 9.
            if (coupon == null || coupon.getCoupon() == null || condition.isCouponAllow() == false || payMethod.getPayUi() == 4 || payMethod.getPayUi() == 7 || payMethod.getPayUi() == 9) {
                jcoupon.put("id", "");
                jcoupon.put("amt", "");
                jcoupon.put("callflag", "");
                jcoupon.put("receive_key", "");
                jcoupon.put("dynamic_flag", "");
                jcoupon.put("dynamic_flag_flag", "");
                jcoupon.put("zoneid", "");
            } else {
                // For auto conditions, a "VVIP" coupon only sets gacha to "1" and sends no coupon
                // id. Other coupons are sent without receive_key, which only the non-auto branch
                // includes.
                if (param.getSelectedCondition().isAutoCond()) {
                    if (coupon.getCoupon().equals("VVIP")) {
                        jcoupon.put("gacha", "1");
                    } else {
                        jcoupon.put("id", coupon.getCoupon());
                        jcoupon.put("callflag", coupon.getCallflag());
                        jcoupon.put("amt", coupon.getAmt());
                        jcoupon.put("dynamic_flag", coupon.getDynamic_flag());
                        jcoupon.put("dynamic_flag_flag", coupon.getDynamic_flag_flag());
                        jcoupon.put("zoneid", coupon.getZoneId());
                        jcoupon.put("coupon_title", coupon.getS_txt());
                    }
                } else {
                    jcoupon.put("id", coupon.getCoupon());
                    jcoupon.put("amt", coupon.getAmt());
                    jcoupon.put("callflag", coupon.getCallflag());
                    jcoupon.put("receive_key", coupon.getReceive_key());
                    jcoupon.put("dynamic_flag", coupon.getDynamic_flag());
                    jcoupon.put("dynamic_flag_flag", coupon.getDynamic_flag_flag());
                    jcoupon.put("zoneid", coupon.getZoneId());
                    jcoupon.put("coupon_title", coupon.getS_txt());
                }
            }

            PaySigningBean signing = null;

            // Signing data comes from the signing for pay UI 4 and from the reimburse signing for
            // pay UI 8; every other pay UI sends the empty voucher.
            if (payMethod.getPayUi() == 4) {
                signing = param.getSigning();
                if (signing.getMode().equals("2")) {
                    jpay.put("ver_e-wallet", "20220411");
                }
            } else if (payMethod.getPayUi() == 8) {
                signing = param.getReimburseSigning();
            }
            PpeNegoMsgBean nego = param.getNego();
            if (signing == null || (payMethod.getPayUi() != 4 && payMethod.getPayUi() != 8)) {
                jvoucher.put("id", "");
                jvoucher.put("nego", "");
                jvoucher.put("nego_fee", "");

                jvoucher.put("dynamic_flag", "");
                jvoucher.put("dynamic_flag_flag", "");
                jvoucher.put("dispatch_cond", "");
                jvoucher.put("dispatch_cond_flag", "");
                jvoucher.put("depno", "");
                jvoucher.put("memo", "");
                jvoucher.put("pp_memo", "");
                jvoucher.put("prj_id", "");
                jvoucher.put("reason", "");
                jvoucher.put("bill_type", "");
                jvoucher.put("ppe_comid", "");
                jvoucher.put("discount_percent", "");
                jvoucher.put("lmtgrp", "");
            } else {
                jvoucher.put("id", signing.getSigningNo());
                jvoucher.put("isNewVersion",signing.isNewVersion());
                jvoucher.put("dynamic_flag", signing.getDynamic_flag());
                jvoucher.put("dynamic_flag_flag", signing.getDynamic_flag_flag());
                jvoucher.put("dispatch_cond", signing.getCond());
                jvoucher.put("dispatch_cond_flag", signing.getCond_flag());
                // Free-text signing fields have |, \ and / replaced by full-width forms, for
                // example "A/B" becomes "A／B". A null field here throws, and the request becomes
                // empty.
                jvoucher.put("depno", signing.getDepartment().replace("|","｜").replace("\\","＼").replace("/","／"));
                jvoucher.put("pp_memo", signing.getMemo().replace("|","｜").replace("\\","＼").replace("/","／"));
                jvoucher.put("bill_type", signing.getMode());
                jvoucher.put("ppe_comid", signing.getCompanyId());
                jvoucher.put("discount_percent",signing.getDiscountPercent()); // 折扣百分比
                jvoucher.put("lmtgrp",signing.getLmtgrp());
                jvoucher.put("mem_name",signing.getMemName());
                jvoucher.put("em_code",signing.getEmCode());
                // With a negotiated price, nego is "Y" and the price, driver memo and both
                // addresses are sent; otherwise "N" and empty values.
                if (nego != null) {
                    jvoucher.put("nego", "Y");
                    jvoucher.put("nego_fee", nego.getPrice());
                    jvoucher.put("memo", nego.getDrv_memo());
                    jvoucher.put("nego_on_addr", nego.getOn_addr());
                    jvoucher.put("nego_of_addr", nego.getOf_addr());
                } else {
                    jvoucher.put("nego", "N");
                    jvoucher.put("nego_fee", "");
                    jvoucher.put("memo", "");
                    jvoucher.put("nego_on_addr", "");
                    jvoucher.put("nego_of_addr", "");
                }

                jvoucher.put("prj_id", signing.getProjectId().replace("|","｜").replace("\\","＼").replace("/","／"));
                jvoucher.put("reason", signing.getReason().replace("|","｜").replace("\\","＼").replace("/","／"));

                // 當前為新版叫車且今單單筆多任務訊息為空，帶入多任務第一項任務。
                if (signing.isNewVersion() && signing.getSigningTask() == null){
                    if (signing.getTask() != null && signing.getTask().size() > 0) {
                        signing.setSigningTask(signing.getTask(0));
                    }
                }

                // 新版簽單資訊
                if (signing.getSigningTask() != null){
                    SigningTask signingTask = signing.getSigningTask();
                    // 多任務
                    jvoucher.put("taskId",signingTask.getTaskId());
                    jvoucher.put("Name",signingTask.getName());
                    jvoucher.put("coride_flag",signingTask.isCorideFlag());
                    jvoucher.put("accum_quota_flag", signingTask.isAccumQuotaFlag());
                    jvoucher.put("task_quote",signingTask.getTaskQuota());
                    jvoucher.put("aid_mode",signingTask.getAidMode());
                    jvoucher.put("aid_period",signingTask.getAidPeriod());

                    jvoucher.put("aid_maxamt",signingTask.getAidMaxAmt());
                    jvoucher.put("aid_percent",signingTask.getAidPercent());
                    jvoucher.put("aid_deductible",signingTask.getAidDeductible());
                    jvoucher.put("trip_limit",signingTask.isTripLimit());
                    jvoucher.put("trip_no",signingTask.getTripNo());
                    jvoucher.put("trip_period",signingTask.getTripPeriod());
                    jvoucher.put("car_type",signingTask.getCarType());
                    jvoucher.put("sh_pax_quote",signingTask.getShPaxQuote());
                    jvoucher.put("sh_max_pax",signingTask.getShMaxPax());
                    jvoucher.put("total_maxamt",signingTask.getAidMaxAmt());
                    jvoucher.put("total_period",signingTask.getTotalPeriod());
                    jvoucher.put("loc_limit",signingTask.isLocLimit());
                }

            }

            // A dpoint ticket is sent only for pay UI 7 and only when one is selected; otherwise
            // dpoint stays empty.
            if (payMethod.getPayUi() == 7) {
                if (app.getSelectedTicketId().length() > 0) {
                    jdpoint.put("TicketId", app.getSelectedTicketId());
                }
            }

            StringBuilder JsonCondition = new StringBuilder();
            JSONArray JsonSkill = new JSONArray();

            //不接計程派單
            if (System.currentTimeMillis() - app.getSharedPreferences("BusSetting", 0).getLong("nometer_inhibit_time", 0) < 0) {
                JsonCondition.append("$$A10");
            } else if (!app.getSharedPreferences("PickTeam", 0).getBoolean("enableNoneMeter", true)) {
                if (param.getSelectedPayMethod().getPayUi() != 4 && param.getSelectedPayMethod().getPayUi() != 9) {
                    JsonCondition.append("$$A10");
                } else if (param.getSelectedCondition().isPreFare() == false && param.getNego() == null) {
                    JsonCondition.append("$$A10");
                }
            }
            //限禁煙
            if ((param.getOffset() != null) && param.getOffset().getId() != null && param.getOffset().getId().length() > 0 || ifell.toString().contains(app.getString(R.string.call_car_clean_air)) || ifell.toString().contains(app.getString(R.string.call_car_no_smoke))) {
                JsonSkill.put("nosmoke");
            }

            // Booking info adds a skill marker when Im_SkillArray is non-empty, and its
            // Im_Condotion entries are joined with commas after any earlier code. Example: "$$A10"
            // plus ["B1","B2"] gives "$$A10,B1,B2".
            if (param.getJsonBookInfo() != null) {
                JSONObject bookInfoJson = bookInfoToJson(param.getJsonBookInfo());
                jobj.put("book", bookInfoJson);
                JSONArray Im_SkillArray = bookInfoJson.optJSONArray("Im_SkillArray");
                if (Im_SkillArray != null && Im_SkillArray.length() > 0) {
                    JsonSkill.put("skill");
                }
                JSONArray Im_Condotion = bookInfoJson.optJSONArray("Im_Condotion");
                if (Im_Condotion != null && Im_Condotion.length() > 0) {
                    for (int i = 0; i < Im_Condotion.length(); i++) {
                        if (JsonCondition.length() > 0) JsonCondition.append(",");
                        JsonCondition.append(Im_Condotion.get(i));
                    }
                }
            }

            jextraJson.put("condition", JsonCondition.toString());
            jextraJson.put("skill", JsonSkill);
            jextraJson.put("points", pointToJson(param.getPoint()));
            // fixFare is filled only for pre-fare conditions; metered calls get the placeholder
            // shape from the null branch.
            jextraJson.put("fixFare", preFareToJson(param.getSelectedCondition().isPreFare() ? param.getPreFare() : null));

            jobj.put("dispatch", jdispatch);
            jobj.put("cust_info", jcustInfo);
            jobj.put("pay", jpay);
            jobj.put("ccard", jccard);
            jobj.put("ezpay", jezpay);
            jobj.put("icpay", jicpay);
            jobj.put("pxpay2",jpxpay2);
            jobj.put("dpoint", jdpoint);
            jobj.put("coupon", jcoupon);
            jobj.put("voucher", jvoucher);
            jobj.put("extra_json", jextraJson);
            // dph_site, danger and dph_svc share one try whose errors are dropped, so a failure in
            // one also drops those built after it.
            try{
                if (param.getOrigin().getDph() != null && param.getOrigin().getDph().getAlert() != null && param.getOrigin().getDph().getAlert().length() > 0) {
                    JSONObject dphObj = new JSONObject();
                    dphObj.put("dispatch_cond", param.getOrigin().getDph().getCond());
                    dphObj.put("dispatch_cond_flag", param.getOrigin().getDph().isCondFlag()?"1":"0");
                    dphObj.put("dynamic_flag", param.getOrigin().getDph().getDynamicFlag());
                    dphObj.put("dynamic_flag_flag", param.getOrigin().getDph().isDynamicFlagFlag()?"1":"0");
                    dphObj.put("successAlert", param.getOrigin().getDph().getAlert());
                    dphObj.put("Url", param.getOrigin().getDph().getUrl());
                    dphObj.put("fleet_id", param.getOrigin().getDph().getFleetId());
                    dphObj.put("fleet_id_flag", param.getOrigin().getDph().isFleetIdFlag()?"1":"0");
                    jobj.put("dph_site",dphObj);
                }
                if (param.getOrigin().getDanger() != null && param.getOrigin().getDanger().getAction() != null && param.getOrigin().getDanger().getAction().length() > 0){
                    JSONObject dangerObj = new JSONObject();
                    dangerObj.put("Action", param.getOrigin().getDanger().getAction());
                    dangerObj.put("PreMessage", param.getOrigin().getDanger().getPreMessage());
                    dangerObj.put("PostMessage", param.getOrigin().getDanger().getPostMessage());
                    dangerObj.put("StartTime", param.getOrigin().getDanger().getStartTime());
                    dangerObj.put("EndTime", param.getOrigin().getDanger().getEndTime());
                    dangerObj.put("AbortTime", param.getOrigin().getDanger().getAbortTime());
                    jobj.put("danger", dangerObj);
                }
                if (param.getServiceFee()!=null){
                    JSONObject serviceFeeObj = new JSONObject();
                    serviceFeeObj.put("callflag", param.getServiceFee().getCallFlag());
                    serviceFeeObj.put("svc_fee", param.getServiceFee().getServiceFee());
                    serviceFeeObj.put("svc_fee_fail", param.getServiceFee().getServiceFeeFail());
                    serviceFeeObj.put("drv_fee", param.getServiceFee().getDrvFee());
                    serviceFeeObj.put("svc_msg", param.getServiceFee().getServiceFeeMsg());
                    serviceFeeObj.put("drv_msg", param.getServiceFee().getDriverMsg());
                    serviceFeeObj.put("meter_add", param.getServiceFee().getMeterAdd());
                    serviceFeeObj.put("title", param.getSelectedCondition().getName());
                    jobj.put("dph_svc", serviceFeeObj);
                }
            }catch (Exception ex){}

            // Analysis fields describe the user's selections; the business and condition accessors
            // must return non-null values here.
            janalysis.put("is_gps_enable", param.isGpsEnable());// 是否開位置服務
            janalysis.put("business_name", param.getSelectedBusiness().getBfleetId());

            janalysis.put( "condition_name", param.getSelectedCondition().getName()); // select condition name
            janalysis.put( "condDflag", param.getSelectedCondition().getDynamicFlag());

            janalysis.put( "couponDflag", param.getCoupon()!=null && param.getCoupon().getDynamic_flag()!=null?param.getCoupon().getDynamic_flag():"");

            janalysis.put( "isOriginEditCustom", param.isOriginEditCustom());
            jobj.put("analysis", janalysis);

            // Re-parses and puts the booking object again under the same book key.
            if (param.getJsonBookInfo() != null && param.getJsonBookInfo().length() > 0) {
                jobj.put("book", bookInfoToJson(param.getJsonBookInfo()));
            }

            try {

                // A pre-fare's stored request is reused as it is. Otherwise a metered request is
                // built from defaults. Either way it is saved on the DispatchInfo before being
                // copied in, so the caller can read it afterwards.
                if (param.getPreFare() != null && param.getPreFare().getJsonRequest() != null && param.getPreFare().getJsonRequest().length() > 0) {
                    param.setFixFareRequest(param.getPreFare().getJsonRequest());
                } else {

                    JSONObject fuObj = new JSONObject();

                    try {
                        fuObj.put("route_api", MapApiType.here);
                        fuObj.put("car_class", "normal");
                        fuObj.put("discount_mode", "drv");
                        fuObj.put("return_trip", false);
                        fuObj.put("dynamic_flag", param.getSelectedCondition().getDynamicFlag());
                        fuObj.put("dispatch_cond", "");
                        fuObj.put("fare_lock", "");
                        fuObj.put("fare_check", "");
                        // The coupon section built above is attached only under the same rules
                        // used there, except that pay UI 9 is not excluded in this check.
                        if (param.getCoupon() != null && param.getCoupon().getCoupon() != null &&
                                param.getSelectedCondition().isCouponAllow() == true &&
                                ( param.getSelectedPayMethod().getPayUi()!=4 && param.getSelectedPayMethod().getPayUi()!=7)) {
                            fuObj.put("coupon", jcoupon);
                        }
                        fuObj.put("app_type", app.getString(R.string.appTypeNew));
                        fuObj.put("phone", app.getPhone());
                        fuObj.put("need_time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())));
                        fuObj.put("pay_method", param.getSelectedPayMethod().getPayUi());
                        fuObj.put("pay_method_v2", "");
                        fuObj.put("bill_type", "");

                        if (param.getJsonBookInfo() != null) {
                            // Booking info goes in here as the raw string, not as the parsed
                            // object used in the book section.
                            fuObj.put("book", param.getJsonBookInfo());
                        }
                        fuObj.put("goal", "meter");
                        fuObj.put("discount_mode", "drv");

                        JSONObject pay= new JSONObject();
                        pay.put("tip", param.getTip());
                        fuObj.put("pay", pay);
                    } catch (JSONException ex) {
                        // Wrapped so the surrounding catch drops fixfare_request without failing
                        // the whole request.
                        throw new RuntimeException(ex);
                    }
                    param.setFixFareRequest(fuObj);
                }
                jobj.put("fixfare_request",param.getFixFareRequest());
            } catch (Exception ex) {}
            // The request object is complete here; everything else in this method handles
            // fallbacks.
            return jobj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception in the main block; the caller then posts an empty JSON
        // object.
        return new JSONObject();
    }
}
