/*
 * Carries a member's point balance and last transaction dates and times, built either from a
 * server JSON object or, for failures, from an error message. The JSON constructor never sets
 * errMsg, so it stays "" after parsing, and only the String constructor can make it non-empty.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MPointBalance implements Serializable {
    private String phone;
    private int balance;
    private String successDate;
    private String successTime;
    private String failDate;
    private String failTime;
    private String appId;
    private String errMsg;
    public MPointBalance(){
        phone = "";
        balance = 0;
        successDate = "";
        successTime = "";
        failDate = "";
        failTime = "";
        appId = "";

        errMsg = "";
    }
    public MPointBalance(JSONObject obj) throws JSONException {
        this();
        phone = obj.optString("user_memid");
        balance = obj.optInt("user_balance");
        successDate = obj.optString("last_succ_trans_dt");
        successTime = obj.optString("last_succ_trans_tm");
        failDate = obj.optString("last_fail_trans_dt");
        failTime = obj.optString("last_fail_trans_tm");
        appId = obj.optString("last_trans_appid");
    }
    /**
     * Leaves balance at 0 and every other field empty; only errMsg is filled.
     */
    public MPointBalance(String msg){
        this();
        errMsg = msg;
    }
    public int getBalance() {
        return balance;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
