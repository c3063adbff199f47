package com.obtetec.gettaxi.callcase.data;

import java.io.Serializable;

/**
 * A pickup or delivery contact of a courier case: company, contact person, address, office phone
 * with extension and mobile number. Kept in CallCasePreferences as JSON (Gson), so the fields stay
 * plain. A blank one (no-argument constructor) has every field null.
 */
public class CallCaseAddress implements Serializable {
    private String id;
    private String company;
    private String contact;
    private String address;
    private String tel;
    private String extension;
    private String phoneNum;

    public CallCaseAddress() {
    }

    public CallCaseAddress(String id, String company, String contact, String address, String tel, String extension, String phoneNum) {
        this.id = id;
        this.company = company;
        this.contact = contact;
        this.address = address;
        this.tel = tel;
        this.extension = extension;
        this.phoneNum = phoneNum;
    }

    public String getId() {
        return id;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Office phone.
     */
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Mobile number.
     */
    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
