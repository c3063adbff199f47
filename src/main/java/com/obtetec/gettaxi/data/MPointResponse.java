/*
 * Holds the outcome of a point transaction: a result message, an amount and the member's points
 * before and after, or an error message from the String constructor. Missing JSON keys become ""
 * or 0.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONObject;

public class MPointResponse implements Serializable {
    private String msg;
    private int opts;
    private int oldPts;
    private int newPts;

    private String errMsg;
    public MPointResponse(){
        msg = "";
        opts = 0;
        oldPts = 0;
        newPts = 0;
        errMsg = "";
    }
    public MPointResponse(JSONObject obj){
        this();
        msg = obj.optString("result_msg");
        opts = obj.optInt("opts");
        oldPts = obj.optInt("old_mem_point");
        newPts = obj.optInt("new_mem_point");
    }
    public MPointResponse(String err){
        this();
        errMsg =err;
    }

    public String getMsg() {
        return msg;
    }

    public String getOpts() {
        // Returns display text, not the number: opts 50 gives the label, "50" and the unit "點".
        return "面額：" + opts + "點";
    }

    public int getOldPts() {
        return oldPts;
    }

    public int getNewPts() {
        return newPts;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
