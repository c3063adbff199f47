/*
 * Flat, mutable record of one call-car request, with public fields read and written directly. It
 * holds address parts, coordinates, selection indexes, payment and card fields, signing fields and
 * the last map position. Each set overload rewrites a group of address fields together, so the
 * overload chosen decides which location data survives.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.bean.DriverCannedMsg;

import java.util.HashMap;

public final class DispatchInfo1 {
	public String mCounty = "";
	public String city;
	public String rode;
	public String section;
	public String lane;
	public String alley;
	public String number;

	public String mDist = "";
	public int mEstimateFlag;


	// 指定車型文字
	public String mTypeId1;
	// 會員條碼
	public String mLocator;
	// 提示
	public String mDesc;
	public String[] destPoint;
	public int DESTYPE;

	/**
	 * 是否使用一般招車(廣播招車) <br/>
	 * true: 是 <br/>
	 * false: 否
	 */
	public boolean mGroupHunting;

	public String mReserveDate;
	public String mOrgAddr;

	// 電召方式
	public String mMethod;
	public String mEnterpriseId;


	// 駕駛備註
	public String mDriverAndMemoMsgs = "";

	public HashMap<String, DriverCannedMsg> addrEmMap = new HashMap<String, DriverCannedMsg>();
	public HashMap<String, DriverCannedMsg> driverTxtMap = new HashMap<String, DriverCannedMsg>();
	public String driverTextRemaining = "";
	public String addrEmTextRemaning = "";

	public int mBusinessIndex = 0;
	public int mPayMethodIndex = 0;
	public int mConditionIndex = 0;
	public int mCondPos = 0; // 記錄車資資訊選單繪製用
	public String mBFleetId = "";
	public int mSetId = 0;
	public String mAddrEm = "";
	public String mAddress = "";
	/**
	 * Coordinates are strings whose default and reset value is "0"; every address set overload
	 * either resets or replaces both.
	 */
	public String mLatitude = "0";
	public String mLongitude = "0";
	public boolean mCbEasyCard = false;
	public String mDestination = null;
	public String mCondStr = null;

	// 區域選項
	public int mAreaListPos = -1;
	public String mAreaListCode = null;
	public boolean mCbAreaList = false;

	public boolean isTip;

	public String mPendingCheck = "1";
	public String mParcel = "";
	public String mCoupon = "";
	public String mAmt = "0";
	public String mCallflag = "";
	public String mPayMethod = "";
	public String mFleetId = "";
	public String mPayMethodV2;
	public String mMarkType;
	public String mCCReward;

	// 信用卡資料
	public String card_type = "";
	public String card_no = "";
	public String card_ac = "";
	public String card_exp = "";
	public String card_pass = "";
	public String card_no_4;
	public String card_no_6;
	public String card_encodeNum;// 加密過的 card number
	// 配合刷可
	public String mPpe_dispatch_cond;
	public String mPpe_dispatch_cond_flag;
	public String mPpe_dispatch_dynamic_flag;
	public String mPpe_dispatch_dynamic_flag_flag;
	public String mPpe_depno;
	public String mPpe_nego;
	public String mPpe_memo;
	public String mPpe_nego_fee;
	public String mTip;

    // a point user select last time
    public LatLng savePoint;
    public float saveZoomLevel;

	/**
	 * Only the signing and tip strings get defaults here; fields without initializers, such as
	 * card_no_4, card_encodeNum and mPayMethodV2, stay null.
	 */
	public DispatchInfo1() {
		mPpe_nego = "N";
		mPpe_depno = "";
		mPpe_memo = "";
		mPpe_nego_fee = "";
		mTip = "";
	}


	public String get_destination() {
		return null;
	}

	/**
	 * Never returns null: an unset condition string comes back as "".
	 */
	public String get_condition() {
		if (mCondStr == null)
			return "";
		return mCondStr;
	}


	/**
	 * Sets only the address parts and destination; coordinates, mSetId and mAddress are untouched.
	 */
	public void set(String city, String rode, String section, String lane,
                    String alley, String number, String dest) {
		this.city = city;
		this.rode = rode;
		this.section = section;
		this.lane = lane;
		this.alley = alley;
		this.number = number;
		this.mDestination = dest;
	}


	public void set(String dest) {
		this.mDestination = dest;
	}

	/**
	 * Selecting by id clears the typed address and landmark text and resets both coordinates to
	 * "0".
	 */
	public void set(int cond) {
		mSetId = cond;
		mAddrEm = "";
		mAddress = "";
		mLatitude = "0";
		mLongitude = "0";
	}


	/**
	 * Text-only address: mSetId drops to 0 and coordinates reset to "0", so earlier coordinates
	 * are not carried over.
	 */
	public void set(String address, String address_em) {
		mSetId = 0;
		mAddress = address;
		mAddrEm = address_em;
		mLatitude = "0";
		mLongitude = "0";
	}

	/**
	 * Like the two-string form but keeps the given coordinates; longitude comes before latitude in
	 * the arguments.
	 */
	public void set(String address, String address_em, String longitude,
                    String latitude) {
		mSetId = 0;
		mAddress = address;
		mAddrEm = address_em;
		mLongitude = "0";
		mLatitude = "0";
		mLongitude = longitude;
		mLatitude = latitude;
	}

	/**
	 * Clears mAddrEm, unlike the four-argument form, while storing the given coordinates.
	 */
	public void set(String address, String longitude, String latitude) {
		mSetId = 0;
		mAddress = address;
		mAddrEm = "";
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public void setEnterpriseId(String str) {
		// A null argument becomes "", though the field is null until this is first called.
		mEnterpriseId = str != null ? str : "";
	}

	public void setDestination(String dest) {
		this.mDestination = dest;
	}

	public void setReserveDate(String str) {
		this.mReserveDate = str;
	}

	public void setMethod(String mStatus) {
		this.mMethod = mStatus;
	}

	/**
	 * All four fields are replaced, null included; argument order differs from the order of
	 * assignment.
	 */
	public void setSigning(String mPpe_depno, String mPpe_memo,
                           String mPpe_nego, String mPpe_nego_fee) {
		this.mPpe_nego = mPpe_nego;
		this.mPpe_depno = mPpe_depno;
		this.mPpe_memo = mPpe_memo;
		this.mPpe_nego_fee = mPpe_nego_fee;
	}

}
