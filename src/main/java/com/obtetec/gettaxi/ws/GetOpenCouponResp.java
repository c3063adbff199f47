/*
 * Reads an open-coupon reply: a result id and message plus five fields suffixed "_o". Each becomes
 * an empty string when its key is missing or unreadable, so an empty retid cannot be told apart
 * from an absent one.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetOpenCouponResp {

    public String retid;
    public String retmsg;
    public String msg_o;
    public String amt_o;
    public String sdate_o;
    public String edate_o;
    public String com_o;
    public GetOpenCouponResp(JSONObject obj) {
    	
    	try {
    		retid = obj.getString("retid");
    	} catch(Exception e) { retid = ""; }
    	try {
            retmsg = obj.getString("retmsg");
        } catch(Exception e) { retmsg = ""; }
    	try {
            msg_o = obj.getString("msg_o");
        } catch(Exception e) { msg_o = ""; }
    	try {
            // The amount is kept as the raw string; no number parsing happens here, so callers
            // must parse it themselves.
            amt_o = obj.getString("amt_o");
        } catch(Exception e) { amt_o = ""; }
    	try {
            sdate_o = obj.getString("sdate_o");
        } catch(Exception e) { sdate_o = ""; }
    	try {
            edate_o = obj.getString("edate_o");
        } catch(Exception e) { edate_o = ""; }
    	try {
            com_o = obj.getString("com_o");
        } catch(Exception e) { com_o = ""; }
    }
}
