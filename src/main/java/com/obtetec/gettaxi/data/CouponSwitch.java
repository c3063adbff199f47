/*
 * Parses one coupon-switch rule from JSON: its type and optional sub-condition, the payment method
 * it switches to, the "cond" and "fid" targets, and the success and failure messages. Every field
 * is set once in the constructor and then only read. A missing required key throws JSONException.
 */
package com.obtetec.gettaxi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponSwitch {
    private int switchPaymethod;
    private String switchCondition;
    private String switchBusiness;
    private String type;
    private String typeCond;    // 同一 type 下再依條件區分，無則為空字串

    private String message;
    private String failMessage;

    public CouponSwitch(JSONObject couponSwitch) throws JSONException {
        type = couponSwitch.getString("type");
        typeCond = couponSwitch.optString("type_cond", "");
        try {
            // "pay" is tried as an integer first. Non-numeric names map cash 0, credit 1, easycard
            // 2, bill 3, ebill 4. An unknown name leaves the field at 0, the same value as cash.
            switchPaymethod = Integer.parseInt(couponSwitch.getString("pay"));
        } catch (Exception e) {
            // non-numeric pay method names
            switch (couponSwitch.getString("pay")) {
                case "cash":
                    switchPaymethod = 0;
                    break;
                case "credit":
                    switchPaymethod = 1;
                    break;
                case "easycard":
                    switchPaymethod = 2;
                    break;
                case "bill":
                    switchPaymethod = 3;
                    break;
                case "ebill":
                    switchPaymethod = 4;
                    break;
                case "-1":
                    switchPaymethod = -1;
                    break;
            }
        }
        switchCondition = couponSwitch.getString("cond");
        switchBusiness = couponSwitch.getString("fid");

        // Literal backslash-n pairs in both messages become real line breaks.
        message = couponSwitch.getString("msg").replace("\\n", "\n");
        failMessage = couponSwitch.getString("failmsg").replace("\\n", "\n");
    }

    public String getMessage() {
        return message;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public int getSwitchPaymethod() {
        return switchPaymethod;
    }

    public String getSwitchCondition() {
        return switchCondition;
    }

    public String getSwitchBusiness() {
        return switchBusiness;
    }

    public String getType() {
        return type;
    }

    public String getTypeCond() {
        return typeCond;
    }
}
