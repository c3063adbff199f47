/*
 * Turns an order-query reply into public fields: order, car group, car number, flags, delay,
 * times, address, contact numbers and car details. Each key is read in its own try block with its
 * own default. The only logic that spans fields picks the fallback contact numbers from the
 * already parsed work id and dynamic flag, which is why work_id and dynamic_flag must be read
 * before agent_ph and driver_ph. getCarGroupName prefers the name sent in the reply and otherwise
 * derives one from the group code.
 */
package com.obtetec.gettaxi.ws;

import com.obtetec.gettaxi.data.DataUtil;

import org.json.JSONObject;

final public class QueryResp {

    public String
        mWorkId;    // 訂單單號
    public String
        mCarGroupName;
    public String
        mCarGroup;
    public String
        mCarNo;     // 車號
    public String
        mFlag,      
        mDynamicFlag;
    public int
        mCarDelay;  // 預估到達時間,分鐘單位
    public String
        mCreateTime;
    public String
        mAddress;
    public String
        mDescription;
    public String
        mActualTime;
    public String
        mAgentPh;    // 指派電話
    public String
        mDriverPh;   // 車上電撥
    public String
        mCondition;
    public String
        mPickFlag;
    
    public String
    	mCepresult;
    
    public String
		mLocktime,
		mForecasttime,
		mDestination,
		mApplicant,
		mCarId,
		mCarBarnd,
		mCarYear,
		mClass;

	public QueryResp(JSONObject red)
    {
        try {
            mWorkId = red.getString("work_id");
        } catch(Exception e) { mWorkId = ""; }
        
        try {
        	// Left null when absent, so getCarGroupName can tell a missing name from an empty one
        	// and fall back to the group code.
        	mCarGroupName = red.getString("car_group_name");
        } catch(Exception e) { mCarGroupName = null; }
        
        try {
            mCarGroup = red.getString("car_group");
        } catch(Exception e) { mCarGroup = ""; }

        try {
            mCarNo = red.getString("car_no");
        } catch(Exception e) { mCarNo = ""; }
        
        try {
            // A missing flag reads as "00".
            mFlag = red.getString("flag");
        } catch(Exception e) { mFlag = "00"; }

        try {
            mDynamicFlag = red.getString("dynamic_flag");
        } catch(Exception e) { mDynamicFlag = ""; }
        
        try {
            // getInt takes a number or a numeric string; anything else gives 0.
            mCarDelay = red.getInt("car_delay");
        } catch(Exception e) { mCarDelay = 0; }
        
        try {
            mCreateTime = red.getString("create_time");
        } catch(Exception e) { mCreateTime = ""; }
        
        try {
            mAddress = red.getString("addr");
        } catch(Exception e) { mAddress = ""; }
        
        try {
            mDescription = red.getString("memo");
        } catch(Exception e) { mDescription = ""; }
        
        try {
            // A missing actual time becomes a fixed timestamp string rather than empty, so it
            // keeps the same layout as a real value.
            mActualTime = red.getString("actual_time");
        } catch(Exception e) { mActualTime = "1900-01-01 00:00:00"; }
        
        // fallback phone number, chosen by dispatch type
    	String defPh, carDef;
    	defPh = "55178";
    	carDef = "55178";
    	
        // The "P" dynamic flag is checked first, so it wins even when the work id also carries
        // "B006"; an empty work id keeps both defaults.
        if( mWorkId.length() != 0 && mDynamicFlag.compareTo("P")==0 ){
        	defPh = carDef = "551787";
        } else if( mWorkId.length() != 0 && mWorkId.substring(8,12).equals("B006") ) {
        	defPh = carDef = "551788";
        }
    	
        
        try {
            mAgentPh = red.getString("agent_ph");
        } catch(Exception e) { 
        	
        	// Used only when agent_ph is missing or unreadable; a present value, even an empty
        	// one, is kept.
        	mAgentPh = defPh;
        }
        
        try {
            mDriverPh = red.getString("driver_ph");
        } catch(Exception e) { mDriverPh = carDef; }
        
        try {
            mCondition = red.getString("cond");
        } catch(Exception e) { mCondition = ""; }

        try {
            // Uses the same "F1" default as the pick flag in DispatchResp.
            mPickFlag = red.getString("pick_flag");
        } catch(Exception e) { mPickFlag = "F1"; }
        
    	try {
    		mCepresult = red.getString("cepresult");
      	} catch(Exception e) { mCepresult = ""; }
        
        try {
    		mLocktime = red.getString("lock_time");
      	} catch(Exception e) { mLocktime = ""; }
        
        try {
    		mForecasttime = red.getString("forecast_time");
      	} catch(Exception e) { mForecasttime = ""; }
        
        try {
    		mDestination = red.getString("destination");
      	} catch(Exception e) { mDestination = ""; }
        
        try {
    		mApplicant = red.getString("applicant");
      	} catch(Exception e) { mApplicant = ""; }
        
        try {
    		mCarId = red.getString("carid");
      	} catch(Exception e) { mCarId = ""; }
        
        try {
    		mCarBarnd = red.getString("car_brand");
      	} catch(Exception e) { mCarBarnd = ""; }
        
        try {
    		mCarYear = red.getString("car_year");
      	} catch(Exception e) { mCarYear = ""; }
        
        try {
       		mClass = red.getString("class");
         	
        } catch(Exception e) { mClass = ""; }
    }
    
    /**
     * Returns the name from the reply whenever the key was present, even an empty string. Only a
     * missing name falls back to DataUtil.groupFullName of the raw group code, which is "" when
     * car_group was absent too.
     */
    public String getCarGroupName() {
    	if( mCarGroupName != null ) {
    		return mCarGroupName;
    	}
    	return DataUtil.groupFullName(mCarGroup);
    }

}
