/*
 * Serializable holder for the choices made before a dispatch: route points, the business list with
 * the selected business, condition and pay method indexes, and payment options such as card,
 * signing, negotiation and coupon. The three indexes form a chain. The condition index points into
 * the conditions of the selected business, and the pay method index points into the pay methods of
 * the selected condition. So setBusiness must run before any index is set or read, and each index
 * after the one above it.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.Offset;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.ServiceFee;
import com.obtetec.gettaxi.bean.Welfare;
import com.obtetec.gettaxi.ws.StopMission;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class DispatchInfo implements Serializable {

	public static final String MODE_CALL_CAR_AGENT_DISABLE = "0";
	public static final String MODE_CALL_CAR_AGENT_ENABLE = "1";
	
 	private int tip = 0;

	/**
	 * Ordered route: index 0 is the origin and the last element is the destination once there are
	 * two or more entries; the origin slot may hold null.
	 */
	private ArrayList<Address> point;
	/**
	 * Null until setBusiness is called; getSelectedBusiness, getBusiness(int) and
	 * findBusinessIndex all dereference it.
	 */
	private ArrayList<Business> business = null;
	
	/** 來源: 業別選項 */
	private int businessIndex = 0;
	/** 來源: 付費方式選項 */
	private int payMethodIndex = 0;
	/** 來源: 業別條件選項 */
	private int conditionIndex = 0;
	
	
	/** 調度資料: 業別代碼 */
	private String businessForm = null;
	/** 調度資料: 信用卡 */
	private PayCardBean creditCard = null;
	/** 調度資料: 信用卡加成 */
	private boolean creditCardBonus = false;
	/** 調度資料: 刷可 */
	private PaySigningBean signing = null;
	
	private PaySigningBean discountSigning;
	
	private PaySigningBean reimburseSigning;
	
	/** 調度資料: 議價 */
	private PpeNegoMsgBean nego = null;
	/** 調度資料: 優惠券 */
	private PayCouponBean coupon = null;
	/** 調度資料: 車行備註 */
	private String extraMessage = "";
	/** 調度資料: 駕駛備註 */
	private HashMap<String, DriverCannedMsg> driverText = new HashMap<String, DriverCannedMsg>();

	/** 電召預估金額 */
	private transient PreFare preFare;
	
	/** 上車停點任務*/
	private HashMap<String, StopMission> stopMissions;
	
	/** 等待時間接單照會*/
	private long noshowStopTime;
	
	/** 取消單照會*/
	private long cancelStopTime;
	
	/** 逾時取消單照會*/
	private long latecancelStopTime;
	
	/**招車從註訊息*/
	private String extraMessageHail;
	
	/**電召叫車商註訊息*/
	private String extraMessageCallcar;
	
	
	/**表示告知當前車行為電召車行 (0:否, 1:是)*/
	private String isCarCallAgent;

	/**報銷卡*/
	private PayCardBean reimburseCardBean;
	/**預約資訊 (JSON 文字)*/
	private String jsonBookInfo;
	/**預估車資請求，與 preFare 一樣不序列化*/
	private transient JSONObject fixFareRequest;
	private Offset offset;
	private Welfare selectedWelfare;
	private ServiceFee serviceFee;
	private String pxpayToken;
	private String setId;
	private int selectedPayTabPosition;
	private boolean gpsEnable, offsetEnable, originEditCustom, payLock;
	
	public DispatchInfo() {
		tip = 0;
		// Capacity 2 fits an origin plus a destination; the list still grows if more points are
		// added.
		point = new ArrayList<Address>(2);
		preFare = null;
		
		// Starts as MODE_CALL_CAR_AGENT_DISABLE until setIsCarCallAgent changes it.
		isCarCallAgent = MODE_CALL_CAR_AGENT_DISABLE;
	}
	
	public ArrayList<Address> getPoint() {
		return point;
	}
	
	public int getBusinessIndex() {
		return businessIndex;
	}
	
	public int getPayMethodIndex() {
		return payMethodIndex;
	}
	
	public int getConditionIndex() {
		return conditionIndex;
	}
	
	public String getBusinessForm() {
		return businessForm;
	}
	
	/**
	 * Null only when no point exists; otherwise index 0, which can itself be null after
	 * setDestination on an empty list.
	 */
	public Address getOrigin() {
		if (point.size() == 0) return null;
		
		return point.get(0);
	}
	
	/**
	 * Adds when empty and otherwise replaces index 0, so a destination already at the end is kept.
	 */
	public void setOrigin(Address addr) {
		
		if (point.size() == 0) {
			point.add(addr);
		} else {
			point.set(0, addr);
		}
	}
	
	/**
	 * A single point counts as origin only, so fewer than two points means there is no
	 * destination.
	 */
	public Address getDestination() {
		if (point.size() < 2) return null;
		
		return point.get(point.size() - 1);
	}
	
	/**
	 * Keeps the origin first and the destination last. On an empty list a null origin placeholder
	 * goes in first, giving [null, addr]. With one point the destination is appended; otherwise
	 * the last point is replaced. A null argument removes the last point only when two or more
	 * exist, so a lone origin is never removed.
	 */
	public void setDestination(Address addr) {
		
		
		if (addr != null) {
			if (point.isEmpty()) {
				point.add(null);
				point.add(addr);
			} else
			if (point.size() == 1) {
				point.add(addr);
			} else {
				point.set(point.size() - 1, addr);
			}
		} else {
			if (point.size() >= 2) {
				point.remove(point.size() - 1);
			}
		}
	}
	
	public String getExtraMessage() {
		return extraMessage;
	}
	
	public boolean getCreditCardBonus() {
		return creditCardBonus;
	}
	
	public HashMap<String, DriverCannedMsg> getDriverText() {
		return driverText;
	}
	
	public ArrayList<Business> getBusiness() {
		return business;
	}
	
	public Business getBusiness(int index) {
		return business.get(index);
	}
	
	public PayCardBean getCreditCard() {
		return creditCard;
	}
	
	public PaySigningBean getSigning() {
		return signing;
	}
	
	
	public PaySigningBean getDiscountSigning() {
		return discountSigning;
	}
	
	public PpeNegoMsgBean getNego() {
		return nego;
	}
	
	public PayCouponBean getCoupon() {
		return coupon;
	}
	
	
	public void setBusiness(ArrayList<Business> business) {
		this.business = business;
	}
	
	public void setBusinessForm(String businessForm) {
		this.businessForm = businessForm;
	}
	
	public void setCreditCard(PayCardBean card) {
		this.creditCard = card;
	}
	
	public void setCreditCardBonus(boolean option) {
		this.creditCardBonus = option;
	}
	
	public void setSigning(PaySigningBean signing) {
		this.signing = signing;
	}
	
	public void setDiscountSigning(PaySigningBean signing) {
		this.discountSigning = signing;
	}
	
	public void setReimburseSigning(PaySigningBean signing) {
		this.reimburseSigning = signing;
	}
	
	public PaySigningBean getReimburseSigning() {
		return this.reimburseSigning;
	}
	
	public void setNego(PpeNegoMsgBean msg) {
		this.nego = msg;
	}
	
	public void setCoupon(PayCouponBean coupon) {
		this.coupon = coupon;
	}
	
	public void setPoint(ArrayList<Address> point) {
		this.point = point;
	}
	
	public void setExtraMessage(String msg) {
		this.extraMessage = msg;
	}
	
	public void setDriverText(HashMap<String, DriverCannedMsg> msgs) {
		driverText = msgs;
	}
	
	public void setTip(int tip) {
		this.tip = tip;
	}
	
	public boolean isCreditCardBonus() {
		return creditCardBonus;
	}
	
	public int getTip() {
		return tip;
	}
	
	/**
	 * A rejected index, including any index while business is null, sets businessIndex to 0 and
	 * returns false; the -1 from findBusinessIndex ends up as 0. conditionIndex and payMethodIndex
	 * are left as they are, so set them again after changing the business.
	 */
	public boolean setBusinessIndex(int index) {
	
		if (index < 0 || business == null || index >= business.size()) {
			businessIndex = 0;
			return false;
		}
		
		businessIndex = index;
		return true;
	}
	
	/**
	 * Bounds come from the pay methods of the currently selected condition, so the business and
	 * condition must already be valid; an out-of-range index becomes 0 and false is returned.
	 */
	public boolean setPayMethodIndex(int index) {
		if (index < 0 || index >= getSelectedCondition().getPayMethod().size()) {
			payMethodIndex = 0;
			return false;
		}
		payMethodIndex = index;
		return true;
	}
	
	/**
	 * Same bounds rule as setPayMethodIndex(int); also records whether the pay method is locked.
	 */
	public boolean setPayMethodIndex(int index, boolean payLock) {
		// payLock is stored even when the index is rejected.
		this.payLock = payLock;
		return setPayMethodIndex(index);
	}
	
	/**
	 * With no business list, or with an index outside the selected business's conditions,
	 * conditionIndex becomes 0 and false is returned.
	 */
	public boolean setConditionIndex(int index) {
		
		if (business == null) {
			conditionIndex = 0;
			return false;
		} else
		if (index < 0 || index >= getSelectedBusiness().getCondition().size()) {
			conditionIndex = 0;
			return false;
		}
		conditionIndex = index;
		return true;
	}
	
	/**
	 * Moves businessIndex back into range by one step before reading it: -1 becomes 0, and an
	 * index equal to the list size becomes size minus 1. Indexes further out are passed to get
	 * unchanged. setBusiness must have been called first.
	 */
	public final Business getSelectedBusiness() {
		
		
		if (businessIndex < 0) {
			businessIndex ++;
		} else
		if (business != null) {
			if (businessIndex == business.size()) {
				businessIndex --;
			}
		}
		
		return business.get(businessIndex);
	}
	
	/**
	 * Resolves through getSelectedCondition and getSelectedBusiness, so one call may adjust both
	 * conditionIndex and businessIndex; payMethodIndex itself is never adjusted here.
	 */
	public final PayMethod getSelectedPayMethod() {
		return getSelectedCondition().getPayMethod(payMethodIndex);
	}
	
	/**
	 * Applies the same one-step correction to conditionIndex against the selected business's
	 * condition count; with 3 conditions, an index of 3 becomes 2 and -1 becomes 0.
	 */
	public final Condition getSelectedCondition() {
		
		if (conditionIndex < 0) {
			conditionIndex ++;
		} else
		if (conditionIndex == getSelectedBusiness().getCondition().size()) {
			conditionIndex --;
		}
		
		return getSelectedBusiness().getCondition(conditionIndex);
	}
	
	public PreFare getPreFare() {
		return this.preFare;
	}
	
	public void setPreFare(PreFare preFare) {
		this.preFare = preFare;
	}
	
	/****
	 * 
	 * 上車停點任務
	 * 
	 */
	public HashMap<String, StopMission> getStopMissions() {
		return this.stopMissions;
	}
	
	public void setStopMissions(HashMap<String, StopMission> stopMission) {
		this.stopMissions = stopMission;
	}
	
	/**
	 * The map is null on a new instance, so setStopMissions must run before this lookup.
	 */
	public StopMission getStopMissions(String key) {
		return this.stopMissions.get(key);
	}
	

	
	public long getNoshowStopTime() {
		return noshowStopTime;
	}

	public void setNoshowStopTime(long noshowStopTime) {
		this.noshowStopTime = noshowStopTime;
	}

	public long getCancelStopTime() {
		return cancelStopTime;
	}

	public void setCancelStopTime(long cancelStopTime) {
		this.cancelStopTime = cancelStopTime;
	}

	public long getLatecancelStopTime() {
		return latecancelStopTime;
	}
	
	public String getExtraMessageHail() {
		return extraMessageHail;
	}

	public void setExtraMessageHail(String extraMessageHail) {
		this.extraMessageHail = extraMessageHail;
	}

	public void setLatecancelStopTime(long latecancelStopTime) {
		this.latecancelStopTime = latecancelStopTime;
	}
	
	
	public String getExtraMessageCallcar() {
		return extraMessageCallcar;
	}

	public void setExtraMessageCallcar(String extraMessageCallcar) {
		this.extraMessageCallcar = extraMessageCallcar;
	}

	
	
	
	
	
	/**
	 * 利用 bfleetId 找尋業別索引
	 * */
	public final int findBusinessIndex(String bfleetId) {
		for (int i = 0; i < business.size(); i++) {
			if (business.get(i).getBfleetId().equals(bfleetId)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 利用 payUi 找尋付費方式索引
	 * */
	public final int findPaymethodIndex(Condition condition, int payUi) {
		// Compares payUi by value with each pay method of the given condition and returns the
		// first match, or -1.
		final ArrayList<PayMethod> payMethods = condition.getPayMethod();
		for (int i = 0; i < payMethods.size(); i++) {
			if (payUi == payMethods.get(i).getPayUi()) {
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * 利用 code 找尋車型索引
	 * */
	public final int findConditionIndex(Business business, String code) {
		// code must not be null because equals is called on it; returns the first matching
		// condition index, or -1.
		final ArrayList<Condition> conditions = business.getCondition();
		for (int i = 0; i < conditions.size(); i++) {
			if (code.equals(conditions.get(i).getCode())) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Uses only default serialization, so transient preFare and fixFareRequest come back null
	 * after reading and must be set again.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		   out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		  in.defaultReadObject();
	}

	public void setIsCarCallAgent(String isCarCallAgent) {
		this.isCarCallAgent = isCarCallAgent;
	}
	
	public String getIsCarCallAgent() {
		return isCarCallAgent;
	}

	public PayCardBean getReimburseCardBean() { return reimburseCardBean; }
	public void setReimburseCardBean(PayCardBean reimburseCardBean) { this.reimburseCardBean = reimburseCardBean; }
	public String getJsonBookInfo() { return jsonBookInfo; }
	public void setJsonBookInfo(String jsonBookInfo) { this.jsonBookInfo = jsonBookInfo; }
	public JSONObject getFixFareRequest() { return fixFareRequest; }
	public void setFixFareRequest(JSONObject fixFareRequest) { this.fixFareRequest = fixFareRequest; }
	public Offset getOffset() { return offset; }
	public Welfare getSelectedWelfare() { return selectedWelfare; }
	public ServiceFee getServiceFee() { return serviceFee; }
	public String getPxpayToken() { return pxpayToken; }
	public String getSetId() { return setId; }
	public void setSetId(String setId) { this.setId = setId; }
	public int getSelectedPayTabPosition() { return selectedPayTabPosition; }
	public void setSelectedPayTabPosition(int selectedPayTabPosition) { this.selectedPayTabPosition = selectedPayTabPosition; }
	public boolean isGpsEnable() { return gpsEnable; }
	public void setGpsEnable(boolean gpsEnable) { this.gpsEnable = gpsEnable; }
	public boolean isOffsetEnable() { return offsetEnable; }
	public void setOffsetEnable(boolean offsetEnable) { this.offsetEnable = offsetEnable; }
	public boolean isOriginEditCustom() { return originEditCustom; }
	/**
	 * payLock changes only through setPayMethodIndex(int, boolean).
	 */
	public boolean isPayLock() { return payLock; }
}
