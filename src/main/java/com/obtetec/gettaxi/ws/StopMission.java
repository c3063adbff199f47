/*
 * Serializable holder for a stop-mission response: seven string fields are each copied from their
 * JSON key and exposed through getters.
 */
package com.obtetec.gettaxi.ws;

import java.io.Serializable;

import org.json.JSONObject;

public class StopMission implements Serializable {
	private String dynamicFlag;
	private String msg;
	private String afterkey;
	private String startTime;
	private String beforekey;
	private String mode;
	private String nocoupon;

	/**
	 * optString never throws here, so a partial object still builds, with empty strings in place
	 * of missing keys.
	 */
	public StopMission(JSONObject jo) {
		this.dynamicFlag = jo.optString("dynamic_flag","");
		this.msg = jo.optString("msg","");
		this.afterkey = jo.optString("afterkey","");
		this.startTime = jo.optString("startTime","");
		this.beforekey = jo.optString("beforekey","");
		this.mode = jo.optString("mode","");
		this.nocoupon = jo.optString("nocoupon","");
	}

	//Getters
	public String getDynamicFlag() { return dynamicFlag; }
	public String getMsg() { return msg; }
	public String getAfterkey() { return afterkey; }
	public String getStartTime() { return startTime; }
	public String getBeforekey() { return beforekey; }
	public String getMode() { return mode; }
	public String getNocoupon() {return nocoupon; }
}
