/*
 * Maps a car-assignment reply into public fields: order and member ids, car group, car number,
 * pickup address and coordinates, times, and car and class details. Each key is read in its own
 * try block, so a missing or unreadable key falls back to that field's default without affecting
 * the others.
 */
package com.obtetec.gettaxi.ws;

import com.obtetec.gettaxi.data.DataUtil;

import org.json.JSONObject;

final public class GetCarResp {

	public String mWorkId;         // 訂單編號
	public String mMid;
	public String mCarGroup;       // 叫車的線別
	public String mCarGroupName;   // 叫車的線別
    public String mCarNo;          // 車號
	public int mAddrX;          // 叫車的地址經度
	public int mAddrY;          // 叫車的地址緯度
	public String mAddr;           // 叫車的地址
	public String mActualTime;
	public String mMaxTime;
    public String mApplicant;
    public String mCarId;
	public String mCarBarnd;        // 車廠
	public String mCarSubBrand;        // 車型
	public String mCarYear;           // 出廠年份

	public String mCar_color;      // 車身顏色

	public String mClass;          //   階層編碼
	public String mClass_name;     //  階層名稱
	public String mBuz_id;         // 業務代碼
	public String mX1Notify;

	public GetCarResp(JSONObject obj) {


		try {
			mWorkId = obj.getString("work_id");
		} catch(Exception e) { mWorkId = ""; }
		try {
			mMid = obj.getString("mid");
		} catch(Exception e) { mMid = ""; }
		try {
			// Unlike the other text fields, this one stays null when absent.
			mCarGroupName = obj.getString("car_group_name");
		} catch(Exception e) { mCarGroupName = null; }
		
		try {
			// The raw group code goes through DataUtil.groupFullName; if the key is missing or
			// that call throws, the field is empty.
			mCarGroup = DataUtil.groupFullName(obj.getString("car_group"));
		} catch(Exception e) { mCarGroup = ""; }

		try {
			mCarNo = obj.getString("car_no");
		} catch(Exception e) { mCarNo = ""; }
		
		try {
			// Parsed as a float, multiplied by one million and truncated, so "121.5" gives
			// 121500000; an absent or non-numeric value gives 0.
			mAddrX = (int)(Float.valueOf(obj.getString("addrx")) * 1E6);
		} catch(Exception e) { mAddrX = 0; }
		try {
			mAddrY = (int)(Float.valueOf(obj.getString("addry")) * 1E6);
		} catch(Exception e) { mAddrY = 0; }

	   try {
            mAddr = obj.getString("addr");
       } catch(Exception e) { mAddr = ""; }
		
		try {
			// The keys here are camelCase ("actualTime", "maxTime"), unlike the snake_case keys
			// used everywhere else in this reply.
			mActualTime = obj.getString("actualTime");
		} catch(Exception e) { mActualTime = ""; }
		
		try {
			// Defaults to "0" rather than empty.
			mMaxTime = obj.getString("maxTime");
		} catch(Exception e) { mMaxTime = "0"; }
		
        try {
            mApplicant = obj.getString("applicant");
        } catch(Exception e) { mApplicant = ""; }
        
        try {
            mCarId = obj.getString("carid");
        } catch(Exception e) { mCarId = ""; }

		 try {
		        mCar_color = obj.getString("car_color");
		    } catch(Exception e) { mCar_color = ""; }

		try {
			mCarBarnd = obj.getString("car_brand");
		} catch(Exception e) { mCarBarnd = ""; }

		try {
			mCarSubBrand = obj.getString("car_subbrand");
		} catch(Exception e) {mCarSubBrand = ""; }

		try {
	        // Falls back to a fixed year-month string, not to empty.
	        mCarYear= obj.getString("car_year");
	     } catch(Exception e) { mCarYear = "2013-06"; }
		 
		 try {
	            mClass = obj.getString("class");
	            
	        } catch(Exception e) { mClass = ""; }
		 try {
	            // Falls back to a fixed class label rather than empty.
	            mClass_name = obj.getString("class_name");
	            
	        } catch(Exception e) { mClass_name = "多元";  }
		 
		 try {
	            mBuz_id= obj.getString("buz_id");
	        } catch(Exception e) { mBuz_id = ""; }

		try {
			mX1Notify = obj.getString("x1_notify");
		} catch (Exception e) {mX1Notify = "";}
		
	}
		
}
