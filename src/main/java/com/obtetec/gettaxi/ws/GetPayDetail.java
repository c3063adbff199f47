/*
 * Reads a payment-detail reply's status, message, next and phone strings, each empty when its key
 * is missing or unreadable. Phone is declared first but read last; each read is independent, so
 * the order has no effect.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetPayDetail {
    public String phone;
    public String status;
    public String msg;
    public String next;

    public GetPayDetail(JSONObject red) {

        try {
            status = red.getString("status");
        } catch(Exception e) { status = ""; }
        try {
            msg = red.getString("msg");
        } catch(Exception e)  { msg = ""; }
        try {
            next = red.getString("next");
        } catch(Exception e) { next = ""; }
        try {
            phone = red.getString("phone");
        } catch(Exception e) { phone = ""; }
    }
}
