/*
 * Pairs a fare code with its display name, read from the JSON keys Code and Name; both stay empty
 * when missing.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class SigningFareCode implements Serializable {
	
	private String code = "";
	private String name = "";
	
	public SigningFareCode() { }
	
	public SigningFareCode(JSONObject mObj) {
		this();
		code = mObj.optString("Code");
		name = mObj.optString("Name");
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
