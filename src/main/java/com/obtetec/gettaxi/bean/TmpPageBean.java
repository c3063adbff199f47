/*
 * Remembers the page or dialog the user was on when acting: the target given to the constructor,
 * codes and amount for a payment, map distances, coupon settings, banner and advertising lists,
 * and destination and booking details. It has no logic beyond getters and setters, so each value
 * is whatever was last set. encode, Qrid, amount and oldFare start empty, updateInfo starts as the
 * text "false", and mainPageInit starts true; the other fields start at Java defaults of null, 0
 * or false.
 */
package com.obtetec.gettaxi.bean;

import java.util.ArrayList;

/**
 * 記錄user執行動作時的頁面資訊
 *
 *
 */
public class TmpPageBean {
    /**
     * 記錄user在訂車動作時是在哪一個頁面上(或哪個dialog上)
     */
    private String target;
    /**
     * mainPageInit is the one boolean that starts true, so isMainPageInit stays true until
     * setMainPageInit(false) is called.
     */
    private boolean mainPageInit = true;
    private String mActId;
    private String encode = "";
    private String Qrid = "";
    private String amount = "";
    private String oldFare = "";    // 優惠前金額
    /**
     * updateInfo is text, not a boolean: it starts as "false", so callers must compare strings, as
     * in "false".equals(getUpdateInfo()).
     */
    private String updateInfo = "false";
    /**
     * Both map distances start at 0 until set, and no range is enforced on them.
     */
    private int mMapGpsDistance;
    private int mMapMaximumBookDistance;
    /**
     * couponNum starts null, unlike the four strings above that start empty.
     */
    private String couponNum;
    private boolean isAutoOpenCoupon;
    private int EditUserCenterIdx;
    private ArrayList<ViewPagerBean> mInDispatchVpList;
    private ArrayList<VerticalCommercialBean> mVerticalCommercialList;
    private ArrayList<MainPageBean> mBannerList;

    public ArrayList<MainPageBean> getmBannerList() {
        return mBannerList;
    }

    /**
     * The banner, dispatch and vertical advertising lists are stored and returned as the same list
     * object, not a copy, so changes made through a getter's result show in this bean.
     */
    public void setmBannerList(ArrayList<MainPageBean> mBannerList) {
        this.mBannerList = mBannerList;
    }

    private String mapWorkId;
    private boolean shown = false;
    private boolean isBack = false;
    private String destination;
    private String destLatitude;
    private String destLongitude;
    private String bfleetId;
    private String paymethod;
    private String condition;

    public boolean isMainPageInit() {
        return mainPageInit;
    }

    public void setMainPageInit(boolean mainPageInit) {
        this.mainPageInit = mainPageInit;
    }

    /**
     * 建構方法(送入user動作時的頁面target)
     */
    public TmpPageBean(String target) {
        // target is the only value the constructor takes and there is no no-argument constructor,
        // so every instance starts with whatever target was passed, null included.
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * 取得商店作業編號
     */
    public String getmActId() {
        return mActId;
    }

    /**
     * 設定商店作業編號
     */
    public void setmActId(String mActId) {
        this.mActId = mActId;
    }

    /**
     * 取得商店條碼編號
     */
    public String getEncode() {
        return encode;
    }

    /**
     * 設定商店條碼編號
     */
    public void setEncode(String encode) {
        this.encode = encode;
    }

    /**
     * 取得付款方式條碼編號
     */
    public String getQrid() {
        return Qrid;
    }

    /**
     * 設定付款方式條碼編號
     */
    public void setQrid(String qrid) {
        this.Qrid = qrid;
    }

    /**
     * 取得付款金額
     */
    public String getAmount() {
        return amount;
    }

    /**
     * 設定付款金額
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOldFare() {
        // Unlike TmpMpayBean.getOldFare, this returns the stored value with no fallback to the
        // amount, so it is "" until set.
        return oldFare;
    }

    public void setOldFare(String oldFare) {
        this.oldFare = oldFare;
    }

    /**
     * 取得版本更新資訊
     */
    public String getUpdateInfo() {
        return updateInfo;
    }

    /**
     * 設定版本更新資訊
     */
    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * 取得地圖搜車距離
     */
    public int getmMapGpsDistance() {
        return mMapGpsDistance;
    }

    /**
     * 設定地圖搜車距離
     */
    public void setmMapGpsDistance(int mMapGpsDistance) {
        this.mMapGpsDistance = mMapGpsDistance;
    }

    /**
     * 取得地圖可預訂距離
     */
    public int getmMapMaximumBookDistance() {
        return mMapMaximumBookDistance;
    }

    /**
     * 設定地圖可預訂距離
     */
    public void setmMapMaximumBookDistance(int mMapMaximumBookDistance) {
        this.mMapMaximumBookDistance = mMapMaximumBookDistance;
    }

    /**
     * 取得優惠卷編號
     */
    public String getCouponNum() {
        return couponNum;
    }

    /**
     * 設定優惠卷編號
     */
    public void setCouponNum(String couponNum) {
        this.couponNum = couponNum;
    }

    /**
     * 是否自動開啟優惠卷對話框
     */
    public boolean isAutoOpenCoupon() {
        return isAutoOpenCoupon;
    }

    /**
     * 設定是否自動開啟優惠卷對話框
     */
    public void setAutoOpenCoupon(boolean isOpenCoupon) {
        this.isAutoOpenCoupon = isOpenCoupon;
    }

    /**
     * 取得編輯使用者中心按鈕index
     */
    public int getEditUserCenterIdx() {
        // The index starts at 0 and no bounds check is made when it is set.
        return EditUserCenterIdx;
    }

    /**
     * 設定編輯使用者中心按鈕index
     */
    public void setEditUserCenterIdx(int editUserCenterIdx) {
        this.EditUserCenterIdx = editUserCenterIdx;
    }

    /**
     * 取得派遣畫面上廣告版list
     */
    public ArrayList<ViewPagerBean> getmInDispatchVpList() {
        return mInDispatchVpList;
    }

    /**
     * 設定派遣畫面上廣告板list
     */
    public void setmInDispatchVpList(ArrayList<ViewPagerBean> mInDispatchVpList) {
        this.mInDispatchVpList = mInDispatchVpList;
    }

    /**
     * 取得垂直型廣告板list
     */
    public ArrayList<VerticalCommercialBean> getmVerticalCommercialList() {
        return mVerticalCommercialList;
    }

    /**
     * 設定垂直型廣告板list
     */
    public void setmVerticalCommercialList(ArrayList<VerticalCommercialBean> mVerticalCommercialList) {
        this.mVerticalCommercialList = mVerticalCommercialList;
    }

    /**
     * 取得地圖工作編號
     */
    public String getMapWorkId() {
        return mapWorkId;
    }

    /**
     * 設定地圖工作編號
     */
    public void setMapWorkId(String mapWorkId) {
        this.mapWorkId = mapWorkId;
    }

    /**
     * 頁面是否已顯示
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * 設定頁面狀態
     */
    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * 是否為返回上一頁
     */
    public boolean isBack() {
        return isBack;
    }

    public void setBack(boolean back) {
        isBack = back;
    }

    /**
     * 取得地點
     */
    public String getDestination() {
        return destination;
    }

    /**
     * 設定地點
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Latitude and longitude are kept as strings with no parsing or range check, and they are null
     * until set.
     */
    public String getDestLatitude() {
        return destLatitude;
    }

    public void setDestLatitude(String destLatitude) {
        this.destLatitude = destLatitude;
    }

    public String getDestLongitude() {
        return destLongitude;
    }

    public void setDestLongitude(String destLongitude) {
        this.destLongitude = destLongitude;
    }

    /**
     * bfleetId, paymethod and condition are null until their setters run.
     */
    public String getBfleetId() {
        return bfleetId;
    }

    public void setBfleetId(String bfleetId) {
        this.bfleetId = bfleetId;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
