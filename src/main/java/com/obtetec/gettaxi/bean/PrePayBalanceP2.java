/*
 * Holds a prepaid-balance reply: current and pending balance plus status. Missing values default
 * to 0, false and empty text.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class PrePayBalanceP2 implements Serializable {
	
	private int balance = 0;
	private int pendingBalance = 0;
	private boolean isSuccess = false;
	private String statusMessage = "";
	
	public PrePayBalanceP2() {
		
	}

	public PrePayBalanceP2(JSONObject mObj) {
		this();
		balance = mObj.optInt("Balance");
		pendingBalance = mObj.optInt("PendingBalance");
		// Success is true only for the exact, case-sensitive text "Ok". Anything else, including a
		// missing Status, gives false.
		isSuccess = "Ok".equals(mObj.optString("Status"));
		statusMessage = mObj.optString("StatusMessage");
	}
	
	public int getBalance() {
		return balance;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public boolean isSuccess() {
		return isSuccess;
	}

	public int getPendingBalance() {
		return pendingBalance;
	}
}
