/*
 * Reads a credit-log query reply's status, available amount and pkt_o payload as strings, each
 * with its own fallback when missing.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetQryCreditLog {

    public String status;
    public String available;
    public String pkt_o;

    public GetQryCreditLog(JSONObject obj) {

        try {
            status = obj.getString("status");
        } catch(Exception e) { status = ""; }
        try {
            // Falls back to "0" rather than empty, so a missing value reads the same as zero.
            available = obj.getString("available");
        } catch(Exception e) { available = "0"; }
        try {
            pkt_o = obj.getString("pkt_o");
        } catch(Exception e) { pkt_o = ""; }
    }
}
