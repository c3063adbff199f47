/*
 * Builds a dispatch-status reply from JSON (car coordinates, poll interval, maximum time and
 * arrival time) and then stamps when the next status query is due.
 */
package com.obtetec.gettaxi.ws;

import com.obtetec.net.L;

import org.json.JSONObject;

/**
 * 派遣結果
 */
final public class GetCar2Resp {

	public int
	mCarX,
	mCarY;



    public int mDur;          // 派遣狀態詢問時間

    public String mMaxTime;
    public long   mNextTime;    // 下次詢問時間

    public int mArrivalTime;


    public GetCar2Resp(JSONObject obj)  {

    	try {
    		// The coordinate string is parsed as a float, scaled by one million and truncated, so
    		// "25.033" gives about 25033000; float precision can shift the last digits.
    		mCarX = (int)(Float.valueOf(obj.getString("carx")) * 1E6);
    	} catch(Exception e) { mCarX = 0; }
    	try {
    		mCarY = (int)(Float.valueOf(obj.getString("cary")) * 1E6);
    	} catch(Exception e) { mCarY = 0; }

        try {
            mDur = Integer.valueOf(obj.getString("dur"));
        } catch(Exception e) { mDur = 20; }

        try {
            mMaxTime = obj.getString("max_time");
        } catch(Exception e) { mMaxTime = null; }

        // Must run after mDur is set; with the default of 20 seconds this is now plus 20000 ms.
        mNextTime = System.currentTimeMillis() + mDur*1000;

        try {
            mArrivalTime = Integer.valueOf(obj.getString("arrival_time"));
        } catch(Exception e) { mArrivalTime = 0; }

        L.msg("GetCar2Resp: carx "+mCarX+", cary "+mCarY+"\n");

    }



}
