/*
 * Holds one message shown at login, parsed from JSON: a title and body plus up to three keys. Each
 * key is paired with an Android link, a link type and a never flag. Sort, ad type and date are
 * kept as strings. Fields are set once in the constructor and only read afterwards.
 */
package com.obtetec.gettaxi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMsg {

    /**
     * Expected values of the three link type fields; the constructor stores any integer the JSON
     * provides without checking it against these.
     */
    public static final int LINK_TYPE_APP = 1;
    public static final int LINK_TYPE_WEB = 2;

    private String msgId;
    private String msgTitle;
    private String msgContent;
    private String msgKeyOne;
    private String msgKeyTwo;
    private String msgKeyThree;
    private String msgLinkOne;
    private int msgLinkOneType;
    private String msgLinkTwo;
    private int msgLinkTwoType;
    private String msgLinkThree;
    private int msgLinkThreeType;
    private boolean keyOneNever;
    private boolean keyTwoNever;
    private boolean keyThreeNever;
    private String msgSort;
    private String adType;
    private String msgDate;

    /**
     * Every key is required: getString and getInt throw JSONException on a missing key, so one
     * absent field rejects the whole message. getInt also accepts a numeric string such as "2"
     * through org.json's coercion, but throws on non-numeric text.
     */
    public LoginMsg(JSONObject json) throws JSONException {
        this.msgId = json.getString("msgId");
        this.msgTitle = json.getString("msgTitle");
        this.msgContent = json.getString("msgContent");
        this.msgKeyOne = json.getString("msgKeyOne");
        this.msgKeyTwo = json.getString("msgKeyTwo");
        this.msgKeyThree = json.getString("msgKeyThree");
        this.msgLinkOne = json.getString("msgLinkOneAndroid");
        this.msgLinkOneType = json.getInt("msgLinkOneType");
        this.msgLinkTwo = json.getString("msgLinkTwoAndroid");
        this.msgLinkTwoType = json.getInt("msgLinkTwoType");
        this.msgLinkThree = json.getString("msgLinkThreeAndroid");
        this.msgLinkThreeType = json.getInt("msgLinkThreeType");
        // Only the exact string Y sets a flag. Lower-case y, N, an empty string or any other value
        // gives false, while a missing key still throws.
        this.keyOneNever = "Y".equals(json.getString("keyOneNever"));
        this.keyTwoNever = "Y".equals(json.getString("keyTwoNever"));
        this.keyThreeNever = "Y".equals(json.getString("keyThreeNever"));
        // msgSort and msgDate stay raw strings; any ordering or date parsing is left to the code
        // that reads them.
        this.msgSort = json.getString("msgSort");
        this.adType = json.getString("adType");
        this.msgDate = json.getString("msgDate");
    }

    public String getMsgId() {
        return this.msgId;
    }
    public String getMsgTitle() {
        return this.msgTitle;
    }
    public String getMsgContent() {
        return this.msgContent;
    }
    public String getMsgKeyOne() {
        return this.msgKeyOne;
    }
    public String getMsgKeyTwo() {
        return this.msgKeyTwo;
    }
    public String getMsgKeyThree() {
        return this.msgKeyThree;
    }
    public String getMsgLinkOne() {
        return this.msgLinkOne;
    }
    public int getMsgLinkOneType() {
        return this.msgLinkOneType;
    }
    public String getMsgLinkTwo() {
        return this.msgLinkTwo;
    }
    public int getMsgLinkTwoType() {
        return this.msgLinkTwoType;
    }
    public String getMsgLinkThree() {
        return this.msgLinkThree;
    }
    public int getMsgLinkThreeType() {
        return this.msgLinkThreeType;
    }
    public boolean isKeyOneNever() {
        return this.keyOneNever;
    }
    public boolean isKeyTwoNever() {
        return this.keyTwoNever;
    }
    public boolean isKeyThreeNever() {
        return this.keyThreeNever;
    }
    public String getMsgSort() {
        return this.msgSort;
    }
    public String getAdType() {
        return this.adType;
    }
    public String getMsgDate() {
        return this.msgDate;
    }
}
