/*
 * Models one discount coupon as the server sends it: start, end and use dates, amount, activity
 * and zone ids, and a redemption code. The JSON constructor maps the server's short keys onto
 * these fields and builds a default discount message when s_txt is blank. The gift fields
 * mobilePhone, retmsg and retid, and the payment-page check flags with regionDisableMsg, are
 * filled only through setters. isInExpirationDate decides from edate whether the coupon can still
 * be used now.
 */
package com.obtetec.gettaxi.bean;

import android.icu.text.SimpleDateFormat;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCouponBean extends PayBasicBean implements Serializable{
    //優惠券
    private String sdate;           //啟用日期
    private String coupon;          //優惠券號
    private String usedDate;        //使用日期，有日期表示已使用
    private String companyName;
    private String callflag;        //叫車按鈕操作，active 可使用  disable:灰色  hidden 隱藏
    private String s_txt;           //叫車前折扣提示訊息
    private boolean isUsed;
    private String actId;           //活動編號
    private String amt;             //折扣金額
    private String edate;           //到期日
    private String parent;          //來源優惠禮券
    private String dynamic_flag;
    private String zoneId;
    private String odate;
    private String dynamic_flag_flag;
    private String receive_key;     //兌換碼
    private String mobilePhone;     //接受人電話
    private String retmsg;          //贈送是否成功
    private String retid;           //贈送是否成功
    // 付款頁檢查結果，預設可用
    private boolean regionEnable = true, busyEnable = true, conditionEnable = true;
    /**
     * Starts as empty text, while a coupon built with the no-arg constructor has every other text
     * field null.
     */
    private String regionDisableMsg = "";

    /**
     * Each getString throws JSONException when its key is absent, so all sixteen keys must be
     * present; several are renamed on the way in, such as udate to usedDate, comname to
     * companyName and pcoupon to parent.
     */
    public PayCouponBean(JSONObject coupon) throws JSONException {
        sdate = coupon.getString("sdate");
        this.coupon = coupon.getString("coupon");
        usedDate = coupon.getString("udate");
        companyName = coupon.getString("comname");
        callflag = coupon.getString("callflag");
        // A blank s_txt is replaced by the template with amt put in for $price, so amt "50" gives
        // "折抵 50 元"; a non-blank s_txt is kept as sent.
        if(coupon.getString("s_txt").equals("")){
            s_txt = "折抵 $price 元".replace("$price",coupon.getString("amt"));
        }else{
            s_txt = coupon.getString("s_txt");
        }

        // Read from uflag, not from usedDate; only the exact text "1" marks the coupon as used.
        isUsed = "1".equals(coupon.getString("uflag"));
        edate = coupon.getString("edate");
        amt = coupon.getString("amt");
        parent = coupon.getString("pcoupon");
        actId = coupon.getString("actid");
        dynamic_flag = coupon.getString("dynamic_flag");
        zoneId = coupon.getString("zoneid");
        odate = coupon.getString("odate");
        dynamic_flag_flag = coupon.getString("dynamic_flag_flag");
        receive_key = coupon.getString("receive_key");
    }

    /**
     * Leaves the coupon for setters to fill; the check flags start true and regionDisableMsg
     * starts empty.
     */
    public PayCouponBean(){}

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getDynamic_flag() {
        return dynamic_flag;
    }

    public void setDynamic_flag(String dynamic_flag) {
        this.dynamic_flag = dynamic_flag;
    }

    public String getOdate() {
        return odate;
    }

    public void setOdate(String odate) {
        this.odate = odate;
    }

    public String getDynamic_flag_flag() {
        return dynamic_flag_flag;
    }

    public void setDynamic_flag_flag(String dynamic_flag_flag) {
        this.dynamic_flag_flag = dynamic_flag_flag;
    }

    public String getReceive_key() {
        return receive_key;
    }

    public void setReceive_key(String receive_key) {
        this.receive_key = receive_key;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getRetmsg() {
        return retmsg;
    }

    public void setRetmsg(String retmsg) {
        this.retmsg = retmsg;
    }

    public String getRetid() {
        return retid;
    }

    public void setRetid(String retid) {
        this.retid = retid;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setUsed(boolean used) {
        isUsed = used;
    }

    public String getUsedDate() {
        return usedDate;
    }

    public void setUsedDate(String usedDate) {
        this.usedDate = usedDate;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public String getEdate() {
        return edate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getCallflag() {
        return callflag;
    }

    public void setCallflag(String callflag) {
        this.callflag = callflag;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getS_txt() {
        return s_txt;
    }

    public void setS_txt(String s_txt) {
        this.s_txt = s_txt;
    }

    public boolean isInExpirationDate(){
        // API 24 以下則無須檢查。
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                // Parses edate as yyyy-MM-dd in the default time zone and adds one day, so the
                // cutoff is midnight at the start of the day after edate and the coupon stays
                // usable through its whole end day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date token = sdf.parse(edate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(token);
                calendar.add(Calendar.DATE, +1);
                Date inputDate = calendar.getTime();
                Date token2 = Calendar.getInstance().getTime();

                // At or after the cutoff the coupon is out of date and the method returns false;
                // one millisecond before the cutoff it still returns true.
                if(token2.getTime() >= inputDate.getTime())
                    return false;
                else
                    return  true;

            } catch (ParseException e) {
                // 解析格式失敗，直接回傳 true
                FirebaseCrashlytics.getInstance().recordException(e);
                return true;
            }
        }else{
            return true;
        }
    }

    /**
     * Only the setters change these flags; isInExpirationDate and the JSON constructor never touch
     * them.
     */
    public boolean isRegionEnable() { return regionEnable; }
    public void setRegionEnable(boolean regionEnable) { this.regionEnable = regionEnable; }
    public boolean isBusyEnable() { return busyEnable; }
    public void setBusyEnable(boolean busyEnable) { this.busyEnable = busyEnable; }
    public boolean isConditionEnable() { return conditionEnable; }
    public void setConditionEnable(boolean conditionEnable) { this.conditionEnable = conditionEnable; }
    public String getRegionDisableMsg() { return regionDisableMsg; }
    public void setRegionDisableMsg(String regionDisableMsg) { this.regionDisableMsg = regionDisableMsg; }
}
