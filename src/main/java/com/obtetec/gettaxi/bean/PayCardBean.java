/*
 * Holds one stored payment method for checkout. It is either a credit card with its number, yyyyMM
 * expiry, tokens, bonus and sort order, or a third-party payment kept in the same shape. Cards
 * move as JSON text: toString writes thirteen keys and the String constructor reads the same
 * thirteen back, while isEnabled and filterMode are set only through the constructor defaults and
 * setters. The two ThirdPay methods blank the card-only fields and copy the ThirdPay id, title,
 * image URL and sequence into cardNum, memo, bankName and sorting. isExpired compares the expiry
 * month with the current month, and then with the date from UiHelper.getLastMonth, to pick one of
 * three results.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCardBean extends PayBasicBean implements Serializable {
    //信用卡付款資訊
    private static final long serialVersionUID = 1L;
    private String cardType;        //卡片類型
    private String cardNum;
    /**
     * Expiry as yyyyMM text, the form isExpired parses; when it is empty, isExpired skips the
     * expired-month check.
     */
    private String cardLimitDate;       //日期
    private String cardAuthNum;
    private String encodeNum;       //華南卡號加密資訊
    private String memo;            //備註
    private String cardPass;
    private String cardToken;
    private String cardKey;
    private String bankName;
    private Integer bonus;
    /**
     * Boxed, so the setters accept null, but both constructors store a number; third-party entries
     * keep their sequence plus 70 here.
     */
    private Integer sorting;
    private boolean is3dChecked;
    /**
     * Not part of the JSON form: the no-arg constructor sets it true, but the JSON constructor
     * never assigns it, so a card rebuilt from toString output reads false until setIsEnabled is
     * called.
     */
    private boolean isEnabled;
    /**
     * Also left out of the JSON form and of both constructors, so it stays 0 unless setFilterMode
     * is called.
     */
    private int filterMode;         //用途 (8: 報銷卡)

    //Mock Data
    public static PayCardBean test() {
        // Each test factory sets every JSON-carried field to fixed values with is3dChecked true,
        // while isEnabled keeps the constructor's true.
        PayCardBean data = new PayCardBean();
        data.cardType = "VISA";
        data.cardNum = "405287123456";
        data.cardLimitDate = "202112";
        data.cardAuthNum = "test";
        data.encodeNum = "test";
        data.memo = "VISA華南405287" ;
        data.cardPass = "";
        data.bankName = "test";
        data.cardToken = "test";
        data.cardKey = "test";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    public static PayCardBean test2() {
        PayCardBean data = new PayCardBean();
        data.cardType = "VISA";
        data.cardNum = "405288123456";
        data.cardLimitDate = "202112";
        data.cardAuthNum = "";
        data.encodeNum = "test2";
        data.memo = "VISA華南405288" ;
        data.cardPass = "";
        data.cardToken = "test2";
        data.cardKey = "test2";
        data.bankName = "test2";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    public static PayCardBean test3() {
        PayCardBean data = new PayCardBean();
        data.cardType = "JCB";
        data.cardNum = "406770123458";
        data.cardLimitDate = "202004";
        data.cardAuthNum = "";
        data.encodeNum = "test3";
        data.memo = "JBC華南406770" ;
        data.cardPass = "";
        data.cardToken = "test3";
        data.cardKey = "test3";
        data.bankName = "test3";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    public static PayCardBean test4() {
        PayCardBean data = new PayCardBean();
        data.cardType = "JCB";
        data.cardNum = "356703123458";
        data.cardLimitDate = "202004";
        data.cardAuthNum = "";
        data.encodeNum = "test4";
        data.memo = "JBC華南356703" ;
        data.cardPass = "";
        data.cardToken = "test4";
        data.cardKey = "test4";
        data.bankName = "test4";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    public static PayCardBean test5() {
        PayCardBean data = new PayCardBean();
        data.cardType = "MASTER";
        data.cardNum = "512385123458";
        data.cardLimitDate = "202004";
        data.cardAuthNum = "";
        data.encodeNum = "test5";
        data.memo = "M華南512385" ;
        data.cardPass = "";
        data.cardToken = "test5";
        data.cardKey = "test5";
        data.bankName = "test5";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    public static PayCardBean test6() {
        PayCardBean data = new PayCardBean();
        data.cardType = "MASTER";
        data.cardNum = "356703123458";
        data.cardLimitDate = "202004";
        data.cardAuthNum = "";
        data.encodeNum = "test6";
        data.memo = "M華南356703" ;
        data.cardPass = "";
        data.cardToken = "test6";
        data.cardKey = "test6";
        data.bankName = "華南銀行";
        data.bonus = 0;
        data.sorting = 0;
        data.is3dChecked = true;
        return data;
    }

    /**
     * Starts every string as empty text rather than null, so a fresh card passes the length check
     * in isExpired and serializes without null values; filterMode keeps its default 0.
     */
    public PayCardBean() {
        cardType = "";
        cardNum = "";
        cardLimitDate = "";
        cardAuthNum = "";
        encodeNum = "";
        cardToken = "";
        cardKey = "";
        memo = "";
        cardPass = "";
        bankName = "";
        bonus = 0;
        sorting = 0;
        is3dChecked = false;
        isEnabled = true;
    }

    /**
     * Reads the thirteen keys that toString writes; each get call throws JSONException when its
     * key is missing or cannot be coerced, so one bad key fails the whole parse.
     */
    public PayCardBean(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        cardType = json.getString("cardType");
        cardNum = json.getString("cardNum");
        cardLimitDate = json.getString("cardLimitDate");
        cardAuthNum = json.getString("cardAuthNum");
        encodeNum = json.getString("encodeNum");
        cardToken = json.getString("cardToken");
        cardKey = json.getString("cardKey");
        memo = json.getString("memo");
        cardPass = json.getString("cardPass");
        bankName = json.getString("bankName");
        bonus = json.getInt("bonus");
        sorting = json.getInt("sorting");
        is3dChecked = json.getBoolean("is3dChecked");
    }

    /**
     * Builds a fresh entry from a ThirdPay, and bonus stays 0 from the constructor; for example, a
     * ThirdPay with seq 3 gets sorting 73. Keep these assignments in step with
     * updateThirdPayCardBean.
     */
    public static PayCardBean newThirdPayCardBean(ThirdPay thirdPay) {
        PayCardBean payCard = new PayCardBean();
        payCard.setCardType("ThirdPay");
        // 第三方使用 cardNum 來嵌入 payId
        payCard.setCardNum(thirdPay.getPayId());
        payCard.setCardLimitDate("");
        payCard.setCardAuthNum("");
        payCard.setEncodeNum("");
        payCard.setCardPass("");
        payCard.setMemo(thirdPay.getTitle());
        // For third-party entries bankName carries the ThirdPay image URL rather than a bank name.
        payCard.setBankName(thirdPay.getImgUrl());
        payCard.setSorting(thirdPay.getSeq() + 70);
        payCard.setIs3dChecked(true);
        payCard.setCardToken("");
        payCard.setCardKey("");
        payCard.setIsEnabled(thirdPay.isEnable());

        return payCard;
    }

    /**
     * Overwrites the given card in place and returns that same instance, so any other reference to
     * it sees the change; unlike the factory, it keeps the card's existing bonus and filterMode.
     */
    public static PayCardBean updateThirdPayCardBean(PayCardBean payCard, ThirdPay thirdPay) {
        payCard.setCardType("ThirdPay");
        // 第三方使用 cardNum 來嵌入 payId
        payCard.setCardNum(thirdPay.getPayId());
        payCard.setCardLimitDate("");
        payCard.setCardAuthNum("");
        payCard.setEncodeNum("");
        payCard.setCardPass("");
        payCard.setMemo(thirdPay.getTitle());
        payCard.setBankName(thirdPay.getImgUrl());
        payCard.setSorting(thirdPay.getSeq() + 70);
        payCard.setIs3dChecked(true);
        payCard.setCardToken("");
        payCard.setCardKey("");
        payCard.setIsEnabled(thirdPay.isEnable());

        return payCard;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getCardLimitDate() {
        return cardLimitDate;
    }

    public void setCardLimitDate(String cardLimitDate) {
        this.cardLimitDate = cardLimitDate;
    }

    public String getCardAuthNum() {
        return cardAuthNum;
    }

    public void setCardAuthNum(String cardAuthNum) {
        this.cardAuthNum = cardAuthNum;
    }

    public String getEncodeNum() {
        return encodeNum;
    }

    public void setEncodeNum(String encodeNum) {
        this.encodeNum = encodeNum;
    }

    @Override
    public String getMemo() {
        return memo;
    }

    @Override
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /** The card's memo under its newer name. */
    public String getMemoInfo() {
        return memo;
    }

    /**
     * Writes the same field as setMemo, so both names always read back the same text.
     */
    public void setMemoInfo(String memoInfo) {
        this.memo = memoInfo;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public String getCardPass() {
        return cardPass;
    }

    public void setCardPass(String cardPass) {
        this.cardPass = cardPass;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Integer getBonus() {
        return bonus;
    }

    public void setBonus(Integer bonus) {
        this.bonus = bonus;
    }

    public Integer getSorting() {
        return sorting;
    }

    public void setSorting(Integer sorting) {
        this.sorting = sorting;
    }

    public boolean is3dChecked() {
        return is3dChecked;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public void setIs3dChecked(boolean is3dChecked) {
        this.is3dChecked = is3dChecked;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardKey() {
        return cardKey;
    }

    public void setCardKey(String cardKey) {
        this.cardKey = cardKey;
    }

    /**
     * 判斷信用卡是否過期。
     * @return 回傳1為過期卡，回傳0為已超過 UiHelper.getLastMonth 所得日期，其餘或發生錯誤時回傳-1
     */
    public int isExpired() {
        // -1 stays when no branch matches or when anything throws, including a null or malformed
        // cardLimitDate.
        int ret = -1;
        try{
            // Month precision only; SimpleDateFormat is lenient by default, so an out-of-range
            // month rolls into the next year instead of failing.
            DateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
            Date cardDate = null;
            if (cardLimitDate.length() > 0) {
                cardDate = sdf.parse(cardLimitDate);
            }
            // Formatting and then parsing drops the day and time, leaving the first instant of the
            // current month, which compares equal to a card month of the same value.
            Date today = sdf.parse(sdf.format(new Date()));
            Date expireDate = UiHelper.getLastMonth(cardLimitDate);

            // Counts as expired only when the current month is after the card month: with
            // cardLimitDate 202004 a current month of 202004 does not match, while 202005 gives 1.
            if(cardDate!= null&& today.compareTo(cardDate)>0){
                ret = 1;
            }else if(today.compareTo(expireDate)>0){
                ret= 0;
            }
        }catch(Exception e){
            CrashUtil.logException(e);
        }
        return ret;
    }

    @Override
    public String toString() {
        // Writes exactly the keys the JSON constructor reads, so the output can be passed back to
        // PayCardBean(String); isEnabled and filterMode are dropped. A failed put is logged, and
        // whatever was added before it is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("cardType", cardType);
            json.put("cardNum", cardNum);
            json.put("cardLimitDate", cardLimitDate);
            json.put("cardAuthNum", cardAuthNum);
            json.put("encodeNum", encodeNum);
            json.put("cardToken", cardToken);
            json.put("cardKey", cardKey);
            json.put("memo", memo);
            json.put("cardPass", cardPass);
            json.put("bankName", bankName);
            json.put("bonus", bonus);
            json.put("sorting", sorting);
            json.put("is3dChecked", is3dChecked);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return json.toString();
    }

}
