/*
 * Turns a dispatch reply's JSON object into public fields. Each key is read in its own try block,
 * so a missing or unreadable key sets only that field to its default and the remaining keys are
 * still read. Most text fields fall back to an empty string, but car group name, info and expire
 * fall back to null, so readers must check those three for null.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONObject;

final public class DispatchResp {

    public String
        mWorkId;  // 訂單單號
    public String
        mCarGroup;
    public String
        mCarGroupName;
    public String
        mCarNo;   // 車號
    public int
        mCarDelay; // 預估到達時間,分鐘單位
    public String
        mCondition;
    public String
        mInfo;    // 訊息
    public String
        mExpire;  // 失效時間
    public String
        mPickflag;
   public String
       mPendingCheck;
   public String
       mParcel;
   public String
       mNeedtime;

    public DispatchResp(JSONObject red)
    {
        try {
            mWorkId = red.getString("work_id");
        } catch(Exception e) { mWorkId = ""; }

        try {
            mCarGroupName = red.getString("car_group_name");
        } catch(Exception e) { mCarGroupName = null; }
        
        try {
            mCarGroup = red.getString("car_group");
        } catch(Exception e) { mCarGroup = ""; }

        try {
            mCarNo = red.getString("car_no");
        } catch(Exception e) { mCarNo = ""; }

        // getInt accepts a number or a numeric string; anything else leaves the delay at 0
        // minutes, which looks the same as a real zero.
        try {
            mCarDelay = red.getInt("car_delay");
        } catch(Exception e) { mCarDelay = 0; }

        try {
            mCondition = red.getString("cond");
        } catch(Exception e) { mCondition = ""; }

        try {
            mInfo = red.getString("info");
        } catch(Exception e) { mInfo = null; }

        try {
            mExpire = red.getString("expire");
        } catch(Exception e) { mExpire = null; }

        // Defaults to "0" rather than empty, so an absent key reads the same as an explicit "0".
        try {
            mPendingCheck = red.getString("pending_check");
        } catch(Exception e) { mPendingCheck = "0"; }

        try {
            mParcel = red.getString("parcel");
        } catch(Exception e) { mParcel = ""; }
        
        try {
        	// An absent pick flag reads the same as an explicit "F1".
        	mPickflag = red.getString("pick_flag");
        } catch(Exception e) { mPickflag = "F1"; }
        try {
        	mNeedtime = red.getString("need_time");
        } catch(Exception e) { mNeedtime = ""; }

    }

}
