/*
 * Builds a customer-type description from JSON: a boolean "CustType" flag plus a list of per-type
 * entries, each reading its message and next-button text from a nested "msgInfo" object.
 */
package com.obtetec.gettaxi.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomInfo {
	
	public boolean custType = false;
	
	public ArrayList<CustomTypeList> typeList = null;

	public CustomInfo() {
	}
	
	public CustomInfo(JSONObject obj) {
		this();
		
		custType = obj.optBoolean("CustType");
		
		JSONArray jarray = obj.optJSONArray("typeList");

		// typeList stays null, not empty, when "typeList" is absent or has no elements, so readers
		// must null-check it.
		if (jarray != null && jarray.length() > 0) {
			typeList = new ArrayList<CustomTypeList>();
			
			for (int i = 0; i < jarray.length() ; i++) {
				JSONObject typeObj = jarray.optJSONObject(i);
				
				CustomTypeList typeList = new CustomTypeList(typeObj);
				this.typeList.add(typeList);
			}
		}
	}
	
	public class CustomTypeList {

		String custType;
		
		String msg;
		
		String nextBtn;
		
		public CustomTypeList(JSONObject obj) {
			this.custType = obj.optString("custType");
			
			JSONObject msgInfoObj  = obj.optJSONObject("msgInfo");
			
			// A missing "msgInfo" yields empty strings rather than null for both fields.
			this.msg = msgInfoObj != null ? obj.optJSONObject("msgInfo").optString("Msg") : "";
			this.nextBtn = msgInfoObj != null ? obj.optJSONObject("msgInfo").optString("nextbtn") : "";
		}

		public String getCustType() {
			return custType;
		}

		public String getMsg() {
			return msg;
		}

		public String getNextBtn() {
			return nextBtn;
		}
		
	}
}
