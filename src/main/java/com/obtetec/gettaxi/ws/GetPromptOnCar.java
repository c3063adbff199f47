/*
 * Holds the on-car payment prompt: payment method, title, two key/value label pairs, a reminder
 * text and the e-pay registration state. The constructor fills each field from the JSON with its
 * own fallback. Each getter and setter pair reads and overwrites the same public field, so
 * assigning the field directly and calling its setter have the same effect.
 */
package com.obtetec.gettaxi.ws;

import com.obtetec.gettaxi.bean.PayBasicBean;

import org.json.JSONObject;

public class GetPromptOnCar extends PayBasicBean {

    public String paymethod; //付款方式
    public String title; //標題
    public String key1; //key值
    public String key2; //key值
    public String key1val; //key值
    public String key2val; //key值
    public int epay;  // E-pay註冊狀態
    public String msgremind; //提醒文字

    public GetPromptOnCar(JSONObject red) {

        try {
            paymethod = red.getString("paymethod");
        } catch (Exception e) {
            // A missing payment method becomes "0" rather than empty, so it reads the same as an
            // explicit "0".
            paymethod = "0";
        }
        try {
            title = red.getString("title");
        } catch (Exception e) {
            title = "";
        }
        try {
            key1 = red.getString("key1");
        } catch (Exception e) {
            key1 = "";
        }
        try {
            key2 = red.getString("key2");
        } catch (Exception e) {
            key2 = "";
        }
        try {
            key1val = red.getString("key1val");
        } catch (Exception e) {
            key1val = "";
        }
        try {
            key2val = red.getString("key2val");
        } catch (Exception e) {
            key2val = "";
        }
        try {
            msgremind = red.getString("msgremind");
        } catch (Exception e) {
            msgremind = "";
        }
        try {
            // epay arrives as a string and goes through parseInt. "1" gives 1, while a missing
            // key, "1.0" or any non-integer text gives 0.
            epay = Integer.parseInt(red.getString("epay"));
        } catch (Exception e) {
            epay = 0;
        }

    }

    public String getPaymethod() {
        return paymethod;
    }

    /**
     * Setters overwrite what the constructor parsed without any check, so null or any text is
     * stored exactly as given.
     */
    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey1val() {
        return key1val;
    }

    public void setKey1val(String key1val) {
        this.key1val = key1val;
    }

    public String getKey2val() {
        return key2val;
    }

    public void setKey2val(String key2val) {
        this.key2val = key2val;
    }


    public int getEpay() {
        return epay;
    }

    public void setEpay(int epay) {
        this.epay = epay;
    }

    public String getMsgremind() {
        return msgremind;
    }

    public void setMsgremind(String msgremind) {
        this.msgremind = msgremind;
    }
}
