package com.obtetec.gettaxi.bean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One in-car payment record of the "credit_log" reply, a row of
 * [createDate, tradeDate, amt, carNo, carLicenseNum, tradeState].
 */
public class CreditLogBean {
    private final String createDate;
    private final String tradeDate;
    private final String amt;
    private final String carNo;
    private final String carLicenseNum;
    private final String tradeState;

    /**
     * A row with fewer than six values throws JSONException.
     */
    public CreditLogBean(JSONArray row) throws JSONException {
        createDate = row.getString(0);
        tradeDate = row.getString(1);
        amt = row.getString(2);
        carNo = row.getString(3);
        carLicenseNum = row.getString(4);
        tradeState = row.getString(5);
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getAmt() {
        return amt;
    }

    public String getCarNo() {
        return carNo;
    }

    public String getCarLicenseNum() {
        return carLicenseNum;
    }

    public String getTradeState() {
        return tradeState;
    }
}
