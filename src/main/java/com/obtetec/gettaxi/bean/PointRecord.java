/*
 * Holds one points-ledger entry parsed from JSON, or an entry that carries only an error message.
 * Every field starts as empty text or 0, so missing keys keep those defaults.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class PointRecord implements Serializable {
	
	private String date = "";
	private String title = "";
	private String type = "";
	private int quota = 0;
	private int balance = 0;
	private String memo = "";
	private String errorMsg = "";
	private String ticketId = "";
	
	public PointRecord() {
		
	}
	
	/**
	 * Leaves all data fields at their defaults and stores only errorMsg.
	 */
	public PointRecord(String errorMsg) {
		this();
		this.errorMsg = errorMsg;
	}
	
	public PointRecord(JSONObject mObj) {
		this();
		date = mObj.optString("DealTime");
		title = mObj.optString("Abstract");
		type = mObj.optString("ActionCode");
		// Amount is stored as quota, and a non-numeric value reads as 0.
		quota = mObj.optInt("Amount");
		balance = mObj.optInt("Balance");
		memo = mObj.optString("Memo");
		ticketId = mObj.optString("TicketId");
	}
	
	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public int getQuota() {
		return quota;
	}

	public String getMemo() {
		return memo;
	}

	public String getTicketId() {
		return ticketId;
	}

	public int getBalance() {
		return balance;
	}
}
