/*
 * Describes one payment option for a ride: a display title, a PAY_UI_* code, a bonus flag, flag,
 * condition and fleet strings, and an optional list of credit-lock tags. Instances come from the
 * code-keyed constructors, which pick a fixed title per code, from the JSON constructor, which
 * reads one server entry, or from the static factories built on the cash defaults. initByJsonArray
 * turns a server array into a list. It skips entries that fail to parse and falls back to a single
 * cash entry, so the list it returns is never empty.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMethod implements Serializable {

    /**
     * Codes stored in payUi; PAY_UI_CANCEL and PAY_UI_NONE both get the cash title in the
     * code-keyed constructors.
     */
    public static final int PAY_UI_NONE			    = 0;
    public static final int PAY_UI_CREDITCARD		= 1;
    public static final int PAY_UI_EASYCARD			= 2;
    public static final int PAY_UI_BILL				= 3;
    public static final int PAY_UI_EBILL			= 4;
    public static final int PAY_UI_MPOINT			= 5;
    public static final int PAY_UI_PREGNANT			= 6;
    public static final int PAY_UI_DISCOUNT			= 7;
    public static final int PAY_UI_REIMBURSE		= 8; // 企業省錢王
    public static final int PAY_UI_QR_EBILL         = 9; // 已領電子簽單
    public static final int PAY_UI_ANDROIDPAY       = 99; // Android Pay
    public static final int PAY_UI_CANCEL           = 100;

    /**
     * Position of this entry in the source JSON array; stays 0 for instances built without an
     * index.
     */
    private int         index;
    private String		title;
    private int			payUi;
    private boolean		bonus;
    private String      dynamicFlagFlag;
    private String      dynamicFlag;
    private String      dispatchCondFlag;
    private String      dispatchCond;
    private String      fleetFlag;
    private String      fleet;
    /**
     * Tags split from the comma-separated credit_lock value. It is null when built from JSON
     * without that key or through the code-keyed and explicit-field constructors, and empty from
     * the no-arg constructor.
     */
    private ArrayList<String>  creditLock;
    private String      desc;

    /**
     * Picks a short title per code; PAY_UI_QR_EBILL and any code without a case leave title null,
     * and the flag strings and creditLock stay null.
     */
    public PayMethod(int payUi, String desc) {
        switch(payUi) {
            case PAY_UI_MPOINT:
                title = "錢包";
                break;
            case PAY_UI_ANDROIDPAY:
                title = "第三方支付";
                break;
            case PAY_UI_EASYCARD:
                title = "悠遊卡";
                break;
            case PAY_UI_BILL:
                title = "紙本簽單";
                break;
            case PAY_UI_EBILL:
                title = "電子簽單";
                break;
            case PAY_UI_CREDITCARD:
                title = "信用卡";
                break;
            case PAY_UI_DISCOUNT:
                title = "乘車金";
                break;
            case PAY_UI_REIMBURSE:
                title = "企業省錢王";
                break;
            case PAY_UI_PREGNANT:
                title = "好孕券";
                break;
            case PAY_UI_CANCEL:
            case PAY_UI_NONE:
                title = "現金";
                break;
        }
        this.payUi = payUi;
        this.bonus = false;
        this.desc = desc;
    }

    /**
     * Same mapping as above but with longer titles for the wallet, e-bill and discount codes, a
     * case for PAY_UI_QR_EBILL, and desc set to an empty string; a code without a case still
     * leaves title null.
     */
    public PayMethod(int payUi) {
        switch (payUi) {
            case PAY_UI_MPOINT:
                title = "錢包(可搭優惠)";
                break;
            case PAY_UI_ANDROIDPAY:
                title = "第三方支付";
                break;
            case PAY_UI_EASYCARD:
                title = "悠遊卡";
                break;
            case PAY_UI_BILL:
                title = "紙本簽單";
                break;
            case PAY_UI_EBILL:
                title = "電子簽單(簽約企業優惠)";
                break;
            case PAY_UI_CREDITCARD:
                title = "信用卡";
                break;
            case PAY_UI_DISCOUNT:
                title = "乘車金(儲值送優惠，不可搭優惠)";
                break;
            case PAY_UI_REIMBURSE:
                title = "企業省錢王";
                break;
            case PAY_UI_PREGNANT:
                title = "好孕券";
                break;
            case PAY_UI_QR_EBILL:
                title = "已領電子簽單";
                break;
            case PAY_UI_CANCEL:
            case PAY_UI_NONE:
                title = "現金";
                break;
        }
        this.payUi = payUi;
        this.bonus = false;
        this.desc = "";
    }

    /**
     * Copies every field; creditLock is assigned by reference, so both instances share one list
     * and a change made through one is seen by the other.
     */
    public PayMethod(PayMethod payment) {
        this.index = payment.index;
        this.title = payment.title;
        this.payUi = payment.payUi;
        this.bonus = payment.bonus;
        this.dynamicFlagFlag = payment.dynamicFlagFlag;
        this.dynamicFlag = payment.dynamicFlag;
        this.dispatchCondFlag = payment.dispatchCondFlag;
        this.dispatchCond = payment.dispatchCond;
        this.fleetFlag = payment.fleetFlag;
        this.fleet = payment.fleet;
        this.creditLock = payment.creditLock;
        this.desc = payment.desc;
    }

    /**
     * Fields not passed here, including desc, creditLock and the flag strings, stay null.
     */
    public PayMethod(int index, String title, int payUi, boolean bonus) {
        this.index = index;
        this.title = title;
        this.payUi = payUi;
        this.bonus = bonus;
    }

    public PayMethod(int index, String title, int payUi, boolean bonus, String desc) {
        this.index = index;
        this.title = title;
        this.payUi = payUi;
        this.bonus = bonus;
        this.desc = desc;
    }

    /**
     * Keys read with getString are required and throw JSONException when absent, and a non-numeric
     * ui throws NumberFormatException; initByJsonArray catches both and drops the entry.
     */
    public PayMethod(int index, JSONObject jobj) throws JSONException {
        this.index   = index;
        this.title   = jobj.getString("title");
        this.payUi   = Integer.parseInt(jobj.getString("ui"));
        // Only the exact string "1" sets bonus; a missing key falls back to "0", giving false.
        this.bonus   = "1".equals(jobj.optString("cc_reward", "0"));
        this.dynamicFlagFlag = jobj.getString("dynamic_flag_flag");
        this.dynamicFlag = jobj.getString("dynamic_flag");
        this.dispatchCondFlag = jobj.getString("dispatch_cond_flag");
        this.dispatchCond = jobj.getString("dispatch_cond");
        this.fleetFlag = jobj.getString("fleet_flag");
        this.fleet = jobj.getString("fleet");
        // Splits on commas, e.g. "a,b" gives [a, b]; without the key creditLock stays null.
        if (jobj.has("credit_lock"))
            this.creditLock = new ArrayList<String>(Arrays.asList((jobj.getString("credit_lock").split(","))));
        // optString gives an empty string when desc is missing, so desc is never null here.
        this.desc    = jobj.optString("desc");
    }

    // Default: cash payment
    public PayMethod(){
        this.title        = "現金";
        this.payUi        = PAY_UI_NONE;
        this.bonus        = false;
        this.dynamicFlagFlag = "";
        this.dynamicFlag = "";
        this.dispatchCondFlag = "";
        this.dispatchCond = "";
        this.fleetFlag = "";
        this.fleet = "";
        // Starts with an empty lock list rather than null, unlike the other constructors.
        this.creditLock = new ArrayList<String>();
        this.desc = "";
    }

    /**
     * Starts from the cash defaults, so every field not set here keeps its empty string or empty
     * list.
     */
    public static PayMethod PayMethodEasyCard() {
        PayMethod easyPay = new PayMethod();
        easyPay.setTitle("悠遊卡 (實體悠遊卡)");
        easyPay.setPayUi(PAY_UI_EASYCARD);
        easyPay.setDispatchCond("^0/$$D53/$$D53/");
        easyPay.setDispatchCondFlag("1");
        return easyPay;
    }

    /**
     * A bonus-enabled credit card entry with the single lock tag "creditcard"; index stays 0 and
     * desc stays empty.
     */
    public static PayMethod tmpCreditCard() {
        PayMethod result = new PayMethod();
        result.setTitle("信用卡");
        result.setPayUi(PAY_UI_CREDITCARD);
        result.setBonus(true);
        ArrayList<String> lock = new ArrayList<>();
        lock.add("creditcard");
        result.setCreditLock(lock);
        return result;
    }

    public static ArrayList<PayMethod> initByJsonArray(JSONArray paymethods) {
        if (paymethods == null){
            return new ArrayList<>(Collections.singletonList(new PayMethod()));
        }
        int count = paymethods.length();
        ArrayList<PayMethod> result = new ArrayList<>(count);
        PayMethod method;
        // Each entry keeps its array position as index, so a skipped entry leaves a gap: if entry
        // 1 of 3 fails, the list holds indices 0 and 2.
        for (int i = 0; i < count; i++) {
            try {
                method = new PayMethod(i, paymethods.getJSONObject(i));
                result.add(method);
            } catch (Exception e) {
                // Any failure, including an element that is not an object, is logged with the
                // element's raw text and the loop moves on.
                CrashUtil.logException(e, "paymethod", paymethods.optString(i));
            }
        }
        if (result.size() < 1) { //沒有付款方式, 強制加入現金付款
            result.add(new PayMethod());
        }
        // Drops spare capacity left by skipped entries.
        result.trimToSize();
        return result;
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPayUi(int payUi) {
        this.payUi = payUi;
    }

    public int getPayUi() {
        return payUi;
    }

    public void setBonus(boolean bonus) {
        this.bonus = bonus;
    }

    public boolean isBonus() {
        return bonus;
    }

    public String getDynamicFlagFlag() {
        return dynamicFlagFlag;
    }

    public String getDynamicFlag() {
        return dynamicFlag;
    }


    public void setDispatchCondFlag(String dispatchCondFlag) {
        this.dispatchCondFlag = dispatchCondFlag;
    }

    public String getDispatchCondFlag() {
        return dispatchCondFlag;
    }

    public void setDispatchCond(String dispatchCond) {
        this.dispatchCond = dispatchCond;
    }

    public String getDispatchCond() {
        return dispatchCond;
    }

    public String getFleetFlag() {
        return fleetFlag;
    }

    public String getFleet() {
        return fleet;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getCreditLock.
     */
    public void setCreditLock(ArrayList<String> creditLock) {
        this.creditLock = creditLock;
    }

    /**
     * Returns the internal list, which may be null; see creditLock.
     */
    public ArrayList<String> getCreditLock() {
        return creditLock;
    }
}
