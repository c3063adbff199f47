/*
 * Wraps the response's "res" string; mRes is null when that key is missing or cannot be read.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public final class RedirResp {
    public String mRes;

    public RedirResp(JSONObject jo) {
        String str;
        try {
            str = jo.getString("res");
        } catch (Exception e) {
            str = null;
        }
        mRes = str;
    }
}
