/*
 * Reads a coupon-query reply's result id, message and pkt_o payload as strings, each empty when
 * its key is missing or unreadable.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetQryCouponResp {

	public String retid;
    public String retmsg;
    public String pkt_o;
    public GetQryCouponResp(JSONObject obj) {
    	
    	try {
    		retid = obj.getString("retid");
    	} catch(Exception e) { retid = ""; }
    	try {
            retmsg = obj.getString("retmsg");
        } catch(Exception e) { retmsg = ""; }
    	try {
            pkt_o = obj.getString("pkt_o");
        } catch(Exception e) { pkt_o = ""; }
    }
}
