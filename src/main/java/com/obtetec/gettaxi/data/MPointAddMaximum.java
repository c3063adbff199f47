/*
 * Wraps a maximum value read from "add_val" together with hint and error messages. this() first
 * sets every field to "" or 0, and the JSON constructor then overwrites them through optString and
 * optInt, which also give "" or 0 for missing keys.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MPointAddMaximum implements Serializable {
    private String phone;
    private int maximum;
    private String hintMsg;
    private String errMsg;
    public MPointAddMaximum(){
        phone = "";
        maximum = 0;
        hintMsg = "";
        errMsg = "";
    }
    public MPointAddMaximum(JSONObject obj) throws JSONException {
        this();
        phone = obj.optString("memid");
        maximum = obj.optInt("add_val");
        hintMsg = obj.optString("hint_msg");
        errMsg = obj.optString("err_msg");
    }
    public int getMaximum() {
        return maximum;
    }
    public String getHintMsg() {
        return hintMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
