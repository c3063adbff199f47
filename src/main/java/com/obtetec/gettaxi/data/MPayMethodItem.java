/*
 * Describes one payment method the rider can pick, with a title, a code, a type constant, a URL
 * and discount flags. Instances come from three sources: server JSON with short keys such as
 * "title" and "ccReward", text produced by toString with the "m"-prefixed keys, and two hard-coded
 * factories for credit card and cash. toString and the String constructor use the same key set, so
 * an item can be stored as text and rebuilt.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPayMethodItem implements Serializable {
	private String mTitle;
	private String mCode;
	/**
	 * Holds one of the MPAYMETHOD_* values below, or 0 for the item built by MPayMethodItemCash.
	 */
	private int mType;// google pay ,...
	private int mUrlFirst;
	private String mUrl; // 設定中, 記錄的網址
	private String mDesc;
	private boolean mCouponAllowed;
	private int mCurrency;
	private boolean isBonus;//ccReward
	private int mNoDiscount;//noDiscount

    public static final int MPAYMETHOD_CREDITCARD = 1;
    public static final int MPAYMETHOD_CREDITCARD_BONUS = 2;
    public static final int MPAYMETHOD_ESIGNING = 3;
    public static final int MPAYMETHOD_HAPPYGO = 4;
    public static final int MPAYMETHOD_GOOGLEPAY = 5;
    public static final int MPAYMETHOD_MPOINT = 6;

	private MPayMethodItem() {
	}

	/**
	 * Parses the text written by toString; every key is required, so any missing key throws
	 * JSONException instead of using a default.
	 */
	public MPayMethodItem(String data) throws JSONException {
		JSONObject obj =  new JSONObject(data);
		mTitle = obj.getString("mTitle");
		mCode = obj.getString("mCode");
		mType = obj.getInt("mType");
		mUrlFirst = obj.getInt("mUrlFirst");
		mUrl = obj.getString("mUrl");
		mDesc = obj.getString("mDesc");
		mCouponAllowed = obj.getBoolean("mCouponAllowed");
		mCurrency = obj.getInt("mCurrency");
		isBonus = obj.getBoolean("isBonus");
		mNoDiscount = obj.getInt("mNoDiscount");
	}

	/**
	 * Reads the server format; each key is optional, so a missing "type" yields
	 * MPAYMETHOD_CREDITCARD and missing strings become empty.
	 */
	public MPayMethodItem(JSONObject obj){
		mTitle = obj.optString("title", "");
		mCode = obj.optString("code", "");
		mType = obj.optInt("type", MPAYMETHOD_CREDITCARD);
		mUrlFirst = obj.optInt("urlFirst", 0);
		mUrl = obj.optString("url", "");
		mDesc = obj.optString("desc","");
		mCouponAllowed = obj.optBoolean("couponAllowed", false);
		mCurrency = obj.optInt("currency", 0);
		isBonus = obj.optBoolean("ccReward", false);
		mNoDiscount = obj.optInt("noDiscount", 0);
	}

	/**
	 * Converts each array element; an element that fails is logged with the whole array text and
	 * skipped, so the result can be shorter than the input, e.g. 3 elements with one non-object
	 * yield 2 items.
	 */
	public static ArrayList<MPayMethodItem> initByJsonArray(JSONArray jsonArray){
		int size = jsonArray.length();
		ArrayList<MPayMethodItem> datas = new ArrayList<MPayMethodItem> (size);
		for(int i=0; i<size; i++){
			try {
				datas.add(new MPayMethodItem(jsonArray.getJSONObject(i)));
			} catch (Exception e) {
                CrashUtil.logException(e,"mpaymethod",jsonArray.toString());
			}
		}
		datas.trimToSize();
		return datas;
	}


	/**
	 * Builds a fixed credit-card item (type 1, code "credit") with every other field empty, zero
	 * or false.
	 */
	public static MPayMethodItem tmpThirdPayMPayMethodItem(){
        MPayMethodItem methodItem = new MPayMethodItem();
        methodItem.mTitle = "信用卡支付";
        methodItem.mCode = "credit";
        methodItem.mType = 1;
        methodItem.mUrlFirst = 0;
        methodItem.mUrl = "";
        methodItem.mDesc = "";
        methodItem.mCouponAllowed = false;
        methodItem.mCurrency = 0;
        methodItem.isBonus = false;
        methodItem.mNoDiscount = 0;
		return methodItem;
	}

	/**
	 * The cash item (type 0) offered first when the rider may switch back to cash.
	 */
	public static MPayMethodItem MPayMethodItemCash(){
		// Starts from the credit-card item and overwrites only title, code and type, so the
		// remaining fields keep its empty defaults.
		MPayMethodItem methodItem = tmpThirdPayMPayMethodItem();
		methodItem.mTitle = "現金";
		methodItem.mCode = "cash";
		methodItem.mType = 0;
		return methodItem;
	}

	public String getmTitle() {
		return mTitle;
	}

	public String getmCode() {
		return mCode;
	}

	public int getmType() {
		return mType;
	}

	public int getmUrlFirst() {
		return mUrlFirst;
	}

	public String getmUrl() {
		return mUrl;
	}

	public String getmDesc() {
		return mDesc;
	}

	public boolean ismCouponAllowed() {
		return mCouponAllowed;
	}

	public int getmCurrency() {
		return mCurrency;
	}

	public boolean isBonus() {
		return isBonus;
	}

	public int getmNoDiscount() {
		return mNoDiscount;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mTitle", mTitle);
			obj.put("mCode", mCode);
			obj.put("mType", mType);			
			obj.put("mUrlFirst",mUrlFirst);
			obj.put("mUrl",mUrl);
			obj.put("mDesc",mDesc);
			obj.put("mCouponAllowed",mCouponAllowed);
			obj.put("mCurrency",mCurrency);
			obj.put("isBonus",isBonus);
			obj.put("mNoDiscount",mNoDiscount);
		} catch (Exception e) {
            CrashUtil.logException(e);
		}
		return obj.toString();
	}
}
