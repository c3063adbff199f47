/*
 * Keeps the result of a login check together with the company profile that the reply carries, all
 * stored as plain strings. The pass/fail flag comes from the caller rather than from the JSON, so
 * a failed login can be built with a null reply. The class implements Serializable.
 */
package com.obtetec.gettaxi.callcase.data;

import java.io.Serializable;

import org.json.JSONObject;

public class CallCaseLoginState implements Serializable {
    private boolean isCorrect = false;
    private String company = "";
    private String invoiceAddress = "";
    private String phone = "";
    private String cellPhone = "";
    private String contact = "";
    private String account = "";

    public CallCaseLoginState(){}

    public CallCaseLoginState(boolean isCorrect, JSONObject json) {
        this();
        this.isCorrect = isCorrect;
        // A null reply leaves every profile field at its empty-string default, so the getters
        // return empty strings instead of null in that case.
        if(json != null) {
            company = json.optString("companyName");
            invoiceAddress = json.optString("invoiceAddress");
            phone = json.optString("phone");
            cellPhone = json.optString("cellPhone");
            contact = json.optString("contact");
            account = json.optString("accountId");
        }
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public String getCompany() {
        return company;
    }

    public String getInvoiceAddress() {
        return invoiceAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getContact() {
        return contact;
    }

    /**
     * The courier account id the login reply names ("accountId").
     */
    public String getAccount() {
        return account;
    }
}
