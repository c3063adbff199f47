/*
 * Holds a preview of a point transaction with a driver (amounts, discount, driver and car fields,
 * token) or an error message. It is filled either from a JSON object, where missing keys become ""
 * or 0, or from an error string alone. Several getters return display text with a Chinese label
 * prefixed to the value, while getDiscount and getToken return raw values for further use.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONObject;

public class MPointPreview implements Serializable {
    private String desc;
    private int originOpts;
    private int opts;
    private int discount;
    private String drvMid;
    private String carNo;
    private String groupId;
    private String groupName;
    private String drvName;
    private String drvCarId;
    private String drvType;
    private String token;

    private String errMsg;
    public MPointPreview(){
        desc = "";
        originOpts = 0;
        opts = 0;
        discount = 0;
        drvMid = "";
        carNo = "";
        groupId = "";
        groupName = "";
        drvName = "";
        drvCarId = "";
        drvType = "";
        token = "";
        errMsg = "";
    }
    public MPointPreview(JSONObject obj){
        this();
        desc = obj.optString("action_desc");
        originOpts = obj.optInt("origin_opts");
        opts = obj.optInt("opts");
        discount = obj.optInt("discount");
        drvMid = obj.optString("drv_mid");
        carNo = obj.optString("carno");
        groupId = obj.optString("groupid");
        groupName = obj.optString("groupid_name");
        drvName = obj.optString("drv_name");
        drvCarId = obj.optString("drv_carid");
        drvType = obj.optString("drv_type");
        token = obj.optString("token");
    }
    public MPointPreview(String msg){
        this();
        errMsg = msg;
    }

    public String getDesc() {
        // The label is prefixed even when desc is empty, so the result is never an empty string.
        return "描述：" + desc;
    }

    public String getDrvMid() {
        return "MID：" + drvMid;
    }

    /**
     * Concatenates the int, so originOpts 100 yields the label followed by "100"; getOpts uses the
     * same label.
     */
    public String getOriginOpts() {
        return "面額：" + originOpts;
    }

    public String getOpts() {
        return "面額：" + opts;
    }

    public int getDiscount() {
        return discount;
    }

    public String getToken() {
        return token;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getCarNo() {
        return "車編：" + carNo;
    }

    public String getDrvName() {
        return drvName;
    }

    public String getDrvCarId() {
        return "車號：" + drvCarId;
    }

    public String getDrvType() {
        return drvType;
    }

}
