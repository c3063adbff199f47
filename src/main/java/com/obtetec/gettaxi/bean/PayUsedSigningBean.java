/*
 * Holds one finished signing ride read from JSON: company, department, cost center, fare,
 * addresses, boarding time and vehicle. Most keys are read with getString, so a missing pp_comid,
 * ppe_com_name, depno, costctr, ppe_id, fee, fleet_name or carno throws JSONException. Memo,
 * reason, project and addresses default to empty text.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUsedSigningBean implements Serializable {
    private String companyId, companyName, department, costCenter, signingNo;
    private String memo, reason, projectId, fare;
    private String onAddr, offAddr;
    private String fleetName, carNo;
    private String billType;
    //訂車時間
    private long onTime;

    public PayUsedSigningBean(JSONObject jObj) throws JSONException {
        companyId = jObj.getString("pp_comid");
        companyName = jObj.getString("ppe_com_name");
        department = jObj.getString("depno");
        // Only the cost center, memo, reason and project get fullwidth backslash, bar and slash
        // mapped to ASCII; department is kept as sent.
        costCenter = jObj.getString("costctr").replace("\uff3c","\\").replace("\uff5c","|").replace("\uff0f","/");
        signingNo = jObj.getString("ppe_id");
        memo = jObj.optString("memo", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        // reason comes from memo2, and projectId comes from pakmemo.
        reason = jObj.optString("memo2", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        projectId = jObj.optString("pakmemo", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        fare = jObj.getString("fee");
        onAddr = jObj.optString("on_addr", "");
        offAddr = jObj.optString("of_addr", "");

        // optString never returns null, so this block always runs. A missing on_time makes
        // getString throw JSONException, which is not caught here.
        if (jObj.optString("on_time") != null) {
            try {
                // The pattern has a two-digit year and is parsed in the device time zone. Text
                // that fails to parse is only logged and leaves onTime at 0 milliseconds.
                onTime = new SimpleDateFormat( "yy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(jObj.getString("on_time")).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        fleetName = jObj.getString("fleet_name");
        carNo = jObj.getString("carno");
        billType = jObj.optString("bill_type");
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDepartment() {
        return department;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public String getSigningNo() {
        return signingNo;
    }

    public String getMemo() {
        return memo;
    }

    public String getReason() {
        return reason;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getFare() {
        return fare;
    }

    public String getOnAddr() {
        return onAddr;
    }

    public String getOffAddr() {
        return offAddr;
    }

    public long getOnTime() {
        return onTime;
    }

    public String getFleetName() {
        return fleetName;
    }

    public String getCarNo() {
        return carNo;
    }

    public String getBillType() {
        return billType;
    }
}
