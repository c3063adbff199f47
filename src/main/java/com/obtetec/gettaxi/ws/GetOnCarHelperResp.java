/*
 * Holds the three messages and six keys of an on-car helper reply, read with optString so that
 * each missing key becomes an empty string. The getters return the stored values. After clear(),
 * every getter returns null instead, so callers reading after clear must handle null.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetOnCarHelperResp {
    private String mMessageOne;
    private String mMessageTwo;
    private String mMessageThree;
    private String mkeyOne;
    private String mkeyTwo;
    private String mkeyThree;
    private String mkeyFour;
    private String mkeyFive;
    private String mkeySix;

    public GetOnCarHelperResp(JSONObject red) {
        // optString does not throw for a missing key, so unlike the try/catch readers elsewhere
        // this constructor needs no try blocks for absent fields.
        this.mMessageOne = red.optString("messageOne", "");
        this.mMessageTwo = red.optString("messageTwo", "");
        this.mMessageThree =red.optString("messageThree", "");
        this.mkeyOne = red.optString("keyOne", "");
        this.mkeyTwo = red.optString("keyTwo", "");
        this.mkeyThree = red.optString("keyThree", "");
        this.mkeyFour = red.optString("keyFour", "");
        this.mkeyFive = red.optString("keyFive", "");
        this.mkeySix = red.optString("keySix", "");
    }

    /**
     * Sets all nine fields to null rather than empty, so after this call the getters no longer
     * match the empty-string defaults the constructor gives.
     */
    public void clear(){
        this.mMessageOne = null;
        this.mMessageTwo = null;
        this.mMessageThree = null;
        this.mkeyOne = null;
        this.mkeyTwo = null;
        this.mkeyThree = null;
        this.mkeyFour = null;
        this.mkeyFive = null;
        this.mkeySix = null;
    }


    public String getmMessageOne() {
        return mMessageOne;
    }

    public String getmMessageTwo() {
        return mMessageTwo;
    }

    public String getmMessageThree() {
        return mMessageThree;
    }

    public String getMkeyOne() {
        return mkeyOne;
    }

    public String getMkeyTwo() {
        return mkeyTwo;
    }

    public String getMkeyThree() {
        return mkeyThree;
    }

    public String getMkeyFour() {
        return mkeyFour;
    }

    public String getMkeyFive() {
        return mkeyFive;
    }

    public String getMkeySix() {
        return mkeySix;
    }
}
