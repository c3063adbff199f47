/*
 * Holds the payment progress of one ride: server state and stamp, chosen pay method, card, coupon,
 * tip, offset, welfare fields and corporate signing details. Most setters copy selected keys from
 * a server JSON reply. set, setCard(JSONObject) and the pay method codes in setPaymethod keep
 * their current values when a key is missing, while setCoupon and the later reads in setPaymethod
 * overwrite with empty or zero defaults. setSigning is the asynchronous path: it fetches the
 * signing record by id through SigningGet, then its callback fills signing, nego and signingString
 * and writes them to WorkDb under the given file header.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.SigningGet;
import com.obtetec.gettaxi.bean.Offset;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.database.WorkDb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PayState implements Serializable {

    public static final int PAY_STATE_REQUEST_PERMISSION = 9;

    /**
     * Server state code, changed by set(JSONObject) and setState.
     */
    private int                 state;
    private String              stateTime;
    private String              processState;
    private int                 paymethod;
    private String              paymethodV2;
    private String              encodeCardNo;
    private boolean             bonus;
    private int                 couponAmt;
    private String              couponTitle;
    private PaySigningBean      signing;
    private PpeNegoMsgBean      nego;
    /**
     * Raw JSON text of the signing reply, stored by the setSigning callback only when a signing
     * record came back.
     */
    private String              signingString;
    private String              payPushTimeStamp;
    private String              amt;
    private String              encode;
    private String              page;
    private HashMap<String, String> dynamicParamMap;
    private String              selectedTicketId;
    private int                 tip;
    private String              callflag;
    private String              coupon_dynamic_flag_flag;
    private boolean             isOffsetEnable;
    private String              payDesc;
    /**
     * "0" after the no-arg constructor, but an empty string once setCoupon runs on a reply without
     * a gacha key.
     */
    private String 				gacha;
    private String				welfare;
    private String				welfareUrl;
    private Offset				offset;



    /**
     * signingString, coupon_dynamic_flag_flag and offset are not set here and stay null.
     */
    public PayState() {
        this.state        = 0;
        this.stateTime    = "";
        this.processState = "";
        this.paymethod    = 0;
        this.paymethodV2  = "";
        this.encodeCardNo = "";
        this.bonus        = false;
        this.couponAmt    = 0;
        this.couponTitle  = "";
        this.signing      = null;
        this.nego         = null;
        this.payPushTimeStamp = "";
        this.amt          = "";
        this.encode       = "";
        this.page         = "";
        this.dynamicParamMap   = null;
        this.selectedTicketId  = "";
        this.tip          = 0;
        this.callflag     = "";
        this.isOffsetEnable    = false;
        this.payDesc      = "";
        this.gacha        = "0";
        this.welfare        = "";
        this.welfareUrl        = "";

    }

    /**
     * Unlike the no-arg constructor, fields not passed here, such as amt, page, gacha, couponTitle
     * and payDesc, keep Java defaults: null strings, false and zero.
     */
    public PayState(int state, String stateTime, String processState,
                    int paymethod, String paymethodV2, String encodeCardNo, boolean bonus, int couponAmt,
                    PaySigningBean signing, PpeNegoMsgBean nego, String signingString, int tip) {
        this.state        = state;
        this.stateTime    = stateTime;
        this.processState = processState;
        this.paymethod    = paymethod;
        this.paymethodV2  = paymethodV2;
        this.encodeCardNo = encodeCardNo;
        this.bonus        = bonus;
        this.couponAmt    = couponAmt;
        this.signing      = signing;
        this.nego         = nego;
        this.signingString = signingString;
        this.tip          = tip;
    }


    /**
     * The current value is passed as the default, so a missing key leaves that field unchanged.
     */
    public void set (JSONObject result) {
        this.state        = result.optInt("state", this.state);
        this.stateTime    = result.optString("pay_state_stamp", this.stateTime);
    }

    public void setPaymethod(JSONObject result) {
        this.paymethod    = result.optInt("pay_method", this.paymethod);

        this.paymethodV2  = result.optString("pay_method_v2", this.paymethodV2);
        // offset is replaced only when the reply has an offset key; otherwise the previous Offset
        // object is kept.
        if (result.has("offset")) {
            this.offset = new Offset(
                    result.optString("offsetName"),
                    result.optString("offset")
            );
        }
        // Only the exact string "1" enables offset; a missing key gives an empty string and so
        // false.
        isOffsetEnable = result.optString("offsetEnable").equals("1") ? true : false;
        // These three are overwritten with empty strings when their keys are absent, unlike the
        // pay method fields read above.
        payDesc  = result.optString("payDesc");
        welfare  = result.optString("welfare");
        welfareUrl  = result.optString("welfare_url");
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public void setSigning(final String fileHeader, final JSONObject jobj) {
        String id           = jobj.optString("id", "");
        final String department = jobj.optString("depno", "");
        final String projectId      = jobj.optString("prj_id",  "");
        final String comment        = jobj.optString("reason",  "");
        final String reason         = jobj.optString("pp_memo", "");
        // Case-insensitive match, so "y" and "Y" both turn negotiation on.
        final boolean nego          = "Y".equals(jobj.optString("nego", "").toUpperCase());
        // -1 when nego_sn is missing.
        final int    negoSn         = jobj.optInt("nego_sn", -1);
        final String negoFare       = jobj.optString("nego_fee", "");
        final String negoOnAddr     = jobj.optString("nego_on_addr", "");
        final String negoOfAddr     = jobj.optString("nego_of_addr", "");
        final String negoRealOnAddr = jobj.optString("nego_real_on_addr", "");
        final String negoRealOfAddr = jobj.optString("nego_real_of_addr", "");
        final boolean couride       = jobj.optBoolean("coride_flag", false);
        final boolean isNewVersion = jobj.optBoolean("isNewVersion", false);
        final String memName = jobj.optString("mem_name", "");
        final String emCode = jobj.optString("em_code", "");



        // An empty id does nothing. Otherwise the fields change only when the callback runs, so
        // reads right after this call still see the previous values.
        if (id.length() > 0) {
            TaxiApp app = (TaxiApp) TaxiApp.getAppContext().getApplicationContext();
            OnTaskCompleted onTaskCompleted = new OnTaskCompleted<PaySigningBean>() {
                @Override
                public void onTaskCompleted(PaySigningBean result) {
                    // A null result leaves signing, nego and signingString as they were, but the
                    // database update below still runs and writes those existing values.
                    if (result != null) {
                        result.setSigning(department, projectId, comment, reason, false, memName, emCode);

                        PayState.this.signing = result;
                        // nego is only replaced when the reply asks for it; otherwise any earlier
                        // negotiation bean stays.
                        if (nego) {
                            PayState.this.nego = new PpeNegoMsgBean(negoSn, negoFare,
                                    negoOnAddr, negoOfAddr, negoRealOnAddr, negoRealOfAddr);
                        }
                        PayState.this.signingString = jobj.toString();
                    }
                    // Each callback run opens its own WorkDb and closes it after the single
                    // update.
                    WorkDb db = new WorkDb(TaxiApp.getAppContext());
                    db.open();
                    db.updateSigning(fileHeader, PayState.this.signing, PayState.this.nego, jobj.toString());
                    db.close();
                }
            };

            SigningGet signingGet = new SigningGet(app, onTaskCompleted);
            // Each call creates its own single-thread executor for this one task. It is shut down
            // once the task is handed over, so its thread ends when the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            signingGet.executeOnExecutor(executor, id);
            executor.shutdown();
        }
    }

    public void setCard(JSONObject result) {
        this.encodeCardNo = result.optString("card_no", this.encodeCardNo);
        // The current bonus, as "1" or "0", is the fallback, so a missing cc_reward keeps it:
        // bonus true with no key gives "1" and stays true.
        this.bonus        = "1".equals(result.optString("cc_reward", this.bonus?"1":"0"));
    }

    /**
     * Sets both fields directly, without parsing JSON.
     */
    public void setCard(String encodeCardNo, boolean bonus) {
        this.encodeCardNo = encodeCardNo;
        this.bonus        = bonus;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setProcessState(String processState) {
        this.processState = processState;
    }

    public void setPaymethod(int paymethod, String paymethodV2) {
        this.paymethod   = paymethod;
        this.paymethodV2 = paymethodV2;
    }

    /**
     * Every key read here overwrites its field: missing string keys become empty strings and a
     * missing amt sets couponAmt to 0.
     */
    public void setCoupon(JSONObject jobj) {
        this.callflag = jobj.optString("callflag");
        this.gacha = jobj.optString("gacha");

        this.couponAmt = jobj.optInt("amt", 0);
        this.couponTitle = jobj.optString("coupon_title");

        this.coupon_dynamic_flag_flag =  jobj.optString("dynamic_flag_flag");
    }

    /**
     * Assigns the same field as setSelectedTicketId.
     */
    public void setselectedTicketId(String selectedTicketId){
        this.selectedTicketId = selectedTicketId;
    }

    public int getState() {
        return state;
    }

    public String getStateTime() {
        return stateTime;
    }

    public String getProcessState() {
        return processState;
    }

    public int getPaymethod() {
        return paymethod;
    }

    public String getPaymethodV2() {
        return paymethodV2;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public String getEncodeCardNo() {
        return encodeCardNo;
    }

    public boolean isBonus() {
        return bonus;
    }

    public int getCouponAmt() {
        return couponAmt;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public PaySigningBean getSigning() {
        return signing;
    }

    public PpeNegoMsgBean getNego() {
        return nego;
    }

    public String getSigningString() {
        return signingString;
    }

    public void setPayPushTimeStamp(String payPushTimeStamp) {
        this.payPushTimeStamp = payPushTimeStamp;
    }

    public String getPayPushTimeStamp() {
        return payPushTimeStamp;
    }

    public void setPage(String page) {
        this.page = page;
    }
    public String getPage() {
        return page;
    }
    public void setEncode(String encode) {
        this.encode = encode;
    }
    public String getEncode() {
        return encode;
    }
    public void setAmt(String amt) {
        this.amt = amt;
    }
    public String getAmt() {
        return amt;
    }

    /**
     * Stores the caller's map itself; it stays null until this is called.
     */
    public void setDynamicParamMap(HashMap<String, String> dynamicParamMap) {
        this.dynamicParamMap = dynamicParamMap;
    }
    public HashMap<String, String> getDynamicParamMap() {
        return dynamicParamMap;
    }

    public void setSelectedTicketId(String selectedTicketId){
        this.selectedTicketId = selectedTicketId;
    }
    public String getSelectedTicketId(){
        return selectedTicketId;
    }

    public int getTip() {
        return tip;
    }

    public String getCallflag() {
        return callflag;
    }

    public String getCoupon_dynamic_flag_flag() {
        return coupon_dynamic_flag_flag;
    }

    /**
     * null until setPaymethod sees an offset key or setOffset is called.
     */
    public Offset getOffset() {
        return offset;
    }
    public void setOffset(Offset offset) {
        this.offset = offset;
    }

    public boolean isOffsetEnable() {
        return isOffsetEnable;
    }


    public String getGacha() {
        return gacha;
    }

    public String getWelfare() {
        return welfare;
    }

    public String getWelfareUrl() {
        return welfareUrl;
    }
}
