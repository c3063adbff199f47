/*
 * Keeps the payment choices a user makes during one mobile payment: method, card, bonus use,
 * signing and negotiation data, the ids and amount from the scan, and booking, fare and route
 * details. toString writes the method, card, bonus flag, signing, negotiation, sid, qrId, encode,
 * amt, aKey and mid as a JSON string, and the String constructor reads that string back. In a copy
 * rebuilt that way, dphwid and payMode come back empty and every other field keeps its Java
 * default. The sid, qrId, encode and amt setters turn null into an empty string, and
 * backFromSelectPaymethod clears those four again.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 暫存由user選擇的付款方式
 */
public class TmpMpayBean {
    /** How the payment was started: by scanning the driver's QR code or by typing the driver's code. */
    public static final int MPAY_METHOD_QR = 1;
    public static final int MPAY_METHOD_MVPN = 2;
    private MPayMethodItem mpayMethod;
    private String mid;
    private PayCardBean cardBean;
    private boolean useBonus;
    private PaySigningBean signingBean;
    private PpeNegoMsgBean negoBean;
    private String sid;
    private String qrId;
    private String encode;
    private String amt;
    private String aKey;
    private int bookingOrderId;
    private String bookingType;
    private String dphwid;
    private HashMap<String, String> dynamicParamMap;
    private String payMode;
    private boolean isPreFare;
    private int method;
    private String oldFare;         // 優惠前金額
    private PreFare preFare;        // 預約金
    private String tip;             // 小費
    private boolean showChangeCashMsg;
    private ArrayList<Address> point;   // 上下車點
    private String ecid;            // 交易的 ecid，查信用卡交易紀錄用

    /**
     * Reads the JSON that toString writes. getString throws JSONException if any of these keys is
     * missing; only dphwid, aKey and mid may be absent (aKey and mid are then read as null).
     */
    public TmpMpayBean(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        mpayMethod = new MPayMethodItem(json.getString("mpayMethod"));
        useBonus = json.getBoolean("useBonus");
        sid = json.getString("sid");
        qrId = json.getString("qrId");
        encode = json.getString("encode");
        amt = json.getString("amt");
        // isNull is true both for a missing key and for JSON null, so either case gives a null
        // field rather than text.
        aKey = json.isNull("aKey") ? null : json.getString("aKey");
        mid = json.isNull("mid") ? null : json.getString("mid");
        String cardStr = json.getString("cardBean");
        String signStr = json.getString("signingBean");
        String negoStr = json.getString("negoBean");
        // toString writes an empty string for a null card, so an empty string maps back to null
        // here instead of being parsed.
        cardBean = "".equals(cardStr) ? null : new PayCardBean(cardStr);
        // Unlike the card, an empty signing or negotiation string is still passed to the bean
        // constructor; if that constructor throws, the field stays null. A signing failure is
        // dropped without a trace, while a negotiation failure is logged.
        try {
            signingBean = new PaySigningBean(signStr);
        } catch (Exception ignored) {
            // ignored
        }
        try {
            negoBean = new PpeNegoMsgBean(negoStr);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        // optString gives an empty string when the key is absent, which is always the case for a
        // string from toString, since toString does not write dphwid.
        dphwid = json.optString("dphwid");
        // payMode is not serialized either, so it restarts empty, the same as in the no-argument
        // constructor.
        payMode = "";
    }

    /**
     * Strings start empty rather than null, except aKey and mid: null until the pay gateway gives
     * them (the confirm screens test aKey for null). mpayMethod stays null until set, which
     * toString cannot serialize.
     */
    public TmpMpayBean() {
        mpayMethod = null;
        cardBean = null;
        useBonus = false;
        signingBean = null;
        negoBean = null;
        sid = "";
        qrId = "";
        encode = "";
        amt = "";
        dphwid = "";
        // dynamicParamMap starts null, not empty, so getDynamicParamMap returns null until
        // setDynamicParamMap runs.
        dynamicParamMap = null;
        payMode = "";
        isPreFare = false;
    }

    public MPayMethodItem getMpayMethod() {
        return mpayMethod;
    }

    public void setMpayMethod(MPayMethodItem mpayMethod) {
        this.mpayMethod = mpayMethod;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public PayCardBean getCardBean() {
        return cardBean;
    }

    public void setCardBean(PayCardBean cardBean) {
        this.cardBean = cardBean;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public PaySigningBean getSigningBean() {
        return signingBean;
    }

    public void setSigningBean(PaySigningBean signingBean) {
        this.signingBean = signingBean;
    }

    public PpeNegoMsgBean getNegoBean() {
        return negoBean;
    }

    public void setNegoBean(PpeNegoMsgBean negoBean) {
        this.negoBean = negoBean;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        // These four setters keep their fields non-null: for example, setSid(null) followed by
        // getSid() returns "".
        if (sid != null) this.sid = sid; else this.sid = "";
    }

    public String getQrId() {
        return qrId;
    }

    public void setQrId(String qrId) {
        if (qrId != null) this.qrId = qrId; else this.qrId = "";
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        if (encode != null) this.encode = encode; else this.encode = "";
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        if (amt != null) this.amt = amt; else this.amt = "";
    }

    public String getaKey() {
        return aKey;
    }

    public void setaKey(String aKey) {
        // aKey keeps null as given, unlike the four guarded strings, and toString then leaves the
        // key out.
        this.aKey = aKey;
    }

    public void setDphwid(String dphwid) {
        this.dphwid = dphwid;
    }

    public String getDphwid() {
        return dphwid;
    }

    /**
     * No null guard here, so a null payMode is stored as is.
     */
    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    public String getPayMode() {
        return payMode;
    }

    public void setBookingOrderId(int bookingOrderId) {
        this.bookingOrderId = bookingOrderId;
    }

    public void setBookingType(String bookingType) {
        this.bookingType = bookingType;
    }

    public String getBookingType() {
        return bookingType;
    }

    public int getBookingOrderId() {
        return bookingOrderId;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show through
     * getDynamicParamMap; toString does not write it.
     */
    public void setDynamicParamMap(HashMap<String, String> paramMap) {
        dynamicParamMap = paramMap;
    }

    /**
     * This overload sets the flag read by isPreFare, while setPreFare(PreFare) sets the separate
     * deposit object read by getPreFare, and neither changes the other. A call setPreFare(null)
     * resolves to the PreFare overload, since null cannot be a boolean.
     */
    public void setPreFare(boolean isPreFare) {
        this.isPreFare = isPreFare;
    }

    public boolean isPreFare() {
        return isPreFare;
    }

    public HashMap<String, String> getDynamicParamMap() {
        return dynamicParamMap;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** The fare before discount; the fare itself where nothing gave one (null or ""). */
    public String getOldFare() {
        // With oldFare null or "" and amt "150", this returns "150"; with oldFare "200", it
        // returns "200" whatever amt holds.
        return oldFare == null || oldFare.isEmpty() ? amt : oldFare;
    }

    public void setOldFare(String oldFare) {
        this.oldFare = oldFare;
    }

    public PreFare getPreFare() {
        return preFare;
    }

    public void setPreFare(PreFare preFare) {
        this.preFare = preFare;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isShowChangeCashMsg() {
        return showChangeCashMsg;
    }

    public void setShowChangeCashMsg(boolean showChangeCashMsg) {
        this.showChangeCashMsg = showChangeCashMsg;
    }

    public ArrayList<Address> getPoint() {
        return point;
    }

    /**
     * The list is kept by reference, so getOrigin and getDestination read whatever it holds at the
     * time of the call.
     */
    public void setPoint(ArrayList<Address> point) {
        this.point = point;
    }

    public String getEcid() {
        return ecid;
    }

    public void setEcid(String ecid) {
        this.ecid = ecid;
    }

    /** The first point, or null without points. */
    public Address getOrigin() {
        return point != null && point.size() > 0 ? point.get(0) : null;
    }

    /** The last point, or null with fewer than two points. */
    public Address getDestination() {
        // With three points, the destination is the third and the middle one is reached only
        // through getPoint; with one point, the origin is that point.
        return point != null && point.size() > 1 ? point.get(point.size() - 1) : null;
    }

    /**
     * Clears only the four scan and amount values back to empty strings; the chosen method, card,
     * bonus flag, aKey and mid are kept.
     */
    public void backFromSelectPaymethod() {
        sid = "";
        encode = "";
        qrId = "";
        amt = "";
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // If mpayMethod is null, this first put throws; the exception is logged, and since no
            // key was added yet, the result is "{}".
            json.put("mpayMethod", mpayMethod.toString());
            // Null beans are written as empty strings, so the key is always present for getString
            // in the String constructor.
            json.put("cardBean", cardBean != null ? cardBean.toString() : "");
            json.put("useBonus", useBonus);
            json.put("signingBean", signingBean != null ? signingBean.toString() : "");
            json.put("negoBean", negoBean != null ? negoBean.toString() : "");
            json.put("sid", sid);
            json.put("qrId", qrId);
            json.put("encode", encode);
            json.put("amt", amt);
            // In org.json, put with a null value removes the key, so a null aKey or mid is absent
            // from the output and is read back as null.
            json.put("aKey", aKey);
            json.put("mid", mid);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return json.toString();
    }
}
