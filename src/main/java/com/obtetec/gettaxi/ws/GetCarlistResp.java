/*
 * Reads the single "res" string from a car-list reply; it is empty when absent.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

public class GetCarlistResp {
	public String res;

	public GetCarlistResp(JSONObject red) {
			
		try {
			res = red.getString("res");
		} catch(Exception e) { res = ""; }
		
	}

}
