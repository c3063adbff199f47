/*
 * Holds the service and driver fees for a call and their messages, either read from JSON or as an
 * empty default.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class ServiceFee implements Serializable {

	private int serviceFee;
	private int serviceFeeFail;
	private int drvFee;
	private String callFlag;
	private String serviceFeeMsg;
	private String driverMsg;
	private String meterAdd;

	/**
	 * Default record: zero fees, empty text, and meterAdd set to "1".
	 */
	public ServiceFee() {
		serviceFee = 0;
		serviceFeeFail = 0;
		drvFee = 0;
		callFlag = "";
		serviceFeeMsg = "";
		driverMsg = "";
		meterAdd = "1";
	}

	public ServiceFee(JSONObject jObj) {
		callFlag = jObj.optString("callflag");
		serviceFee = jObj.optInt("svc_fee");
		serviceFeeFail = jObj.optInt("svc_fee_fail");
		drvFee = jObj.optInt("drv_fee");
		serviceFeeMsg = jObj.optString("svc_msg");
		driverMsg = jObj.optString("drv_msg");
		// A missing meter_add gives empty text here, not the "1" of the no-argument constructor.
		// Missing fee keys default to 0.
		meterAdd = jObj.optString("meter_add");
	}
	
	public int getServiceFee() {
		return serviceFee;
	}

	public int getServiceFeeFail() {
		return serviceFeeFail;
	}
	
	public int getDrvFee() {
		return drvFee;
	}

	public String getCallFlag() {
		return callFlag;
	}

	public String getServiceFeeMsg() {
		return serviceFeeMsg;
	}

	public String getDriverMsg() {
		return driverMsg;
	}

	public String getMeterAdd() {
		return meterAdd;
	}
}
