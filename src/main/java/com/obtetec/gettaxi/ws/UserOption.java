/*
 * Reads two service phone numbers; each key that is missing or unreadable falls back separately to
 * the fixed value "55555".
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public final class UserOption {
    public String mSvcPhone1;
    public String mSvcPhone2;

    public UserOption(JSONObject jo) {
        String str;
        try {
            str = jo.getString("svc_phone1");
        } catch (Exception e) {
            str = "55555";
        }
        mSvcPhone1 = str;

        try {
            str = jo.getString("svc_phone2");
        } catch (Exception e) {
            str = "55555";
        }
        mSvcPhone2 = str;
    }
}
