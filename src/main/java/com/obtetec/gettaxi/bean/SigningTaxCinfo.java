package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A signing company found by its tax id: its company id, its name, and whether its members are
 * identified by something other than their phone number.
 */
public class SigningTaxCinfo implements Serializable {
    private final String companyId;
    private final String companyName;
    private final boolean memIdNotTel;

    public SigningTaxCinfo(JSONObject json) {
        companyId = json.optString("ppe_comid");
        companyName = json.optString("cname");
        memIdNotTel = "Y".equalsIgnoreCase(json.optString("memIdNotTel"));
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isMemIdNotTel() {
        return memIdNotTel;
    }
}
