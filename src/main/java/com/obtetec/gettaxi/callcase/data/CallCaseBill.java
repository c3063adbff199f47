/*
 * Wraps one bill reply: the bill number from "billNo" and a URL taken from the "location" key,
 * with missing keys read as empty strings.
 */
package com.obtetec.gettaxi.callcase.data;

import org.json.JSONObject;

public class CallCaseBill {
    private String billNo = "";
    private String url = "";

    public CallCaseBill(){}

    public CallCaseBill(JSONObject json) {
        this();
        billNo = json.optString("billNo");
        url = json.optString("location");
    }

    public String getBillNo() {
        return billNo;
    }

    public String getUrl() {
        return url;
    }
}
