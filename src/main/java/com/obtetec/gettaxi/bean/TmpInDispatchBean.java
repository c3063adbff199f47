/*
 * Mutable holder of public fields. The constructor sets only mAllowUse to true, pushArrived to an
 * empty string, showAgain and isAndroidPay to false and ridecep_dur to 5; every other field starts
 * as null, 0 or false.
 */
package com.obtetec.gettaxi.bean;

import java.util.ArrayList;

public class TmpInDispatchBean {
	public String mAmt;
	public boolean mAllowUse;
	public String mAbortMsg;
	public String mCancelMsg;
	public String pushArrived;
    public boolean showAgain;
	public PaySigningBean mPaySigningBean;
	public PayBasicBean mPayBasicBean;
	public PayCouponBean mPayCouponBean;
    public String coupon_id, coupon_msg;
	public boolean tip_enable;
	public String tip1, tip2, tip3;
	public ArrayList<String> tips;
	public int ridecep_dur;
	public int tipPos;
	public boolean pushToRefresh;
	public boolean isAndroidPay = false;
	public String tmpWorkid;
	public String safe_ride_subject;
	public String safe_ride_url;
	public ArrayList<GmapMainBean> gmapList;
	public String gmapListStatus;

	public TmpInDispatchBean(){
		mAllowUse = true;
    	pushArrived = "";
    	showAgain = false;
    	isAndroidPay = false;
    	ridecep_dur = 5;
	}
}
