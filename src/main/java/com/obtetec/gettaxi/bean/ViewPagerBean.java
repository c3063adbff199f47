/*
 * Mutable holder for one advertisement board. Each field starts null and is set by its own setter,
 * one at a time and in any order. No setter checks, trims or converts its value.
 */
package com.obtetec.gettaxi.bean;

/**
 * One board of the in-dispatch advertisement pager, filled field by field from its reply.
 */
public class ViewPagerBean {
    /**
     * All fourteen fields are strings, kept exactly as handed to their setters, so any numeric or
     * yes/no value stays as text. A field that is never set stays null.
     */
    private String id, type, img, link, linkAndroid, alink, astore, paymentOnly, paymentType, encrypt,
            storeId, phone, gps, webMode;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkAndroid(String linkAndroid) {
        this.linkAndroid = linkAndroid;
    }

    public void setAlink(String alink) {
        this.alink = alink;
    }

    public void setAstore(String astore) {
        this.astore = astore;
    }

    public void setPaymentOnly(String paymentOnly) {
        this.paymentOnly = paymentOnly;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public void setWebMode(String webMode) {
        this.webMode = webMode;
    }
}
