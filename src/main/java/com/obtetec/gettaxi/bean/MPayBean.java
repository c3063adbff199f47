/*
 * Mutable holder for the values of one payment flow: plain strings, flags and integer codes. Each
 * value is read and written only through a matching getter and setter pair, with no validation,
 * parsing or derived state. Fields declared with an initializer start as empty strings or 0. The
 * others start as null or false, so callers must set or null-check those before use.
 */
package com.obtetec.gettaxi.bean;

public class MPayBean
{
    /**
     * These six strings have no initializer, so each getter returns null until its setter runs;
     * code that reads getAmount() before setAmount() must handle null.
     */
    private String code, sid, encode, qrid, amount, url;

    /**
     * Holds whatever int the caller sets; the class never interprets it, and it reads 0 when never
     * set.
     */
    private int urlFirst;

    /**
     * Explicitly 0, the same value an unset int field would have; the class gives no meaning to
     * particular values.
     */
    private int onCarPayType = 0;

    /**
     * Starts as an empty string rather than null, so getAkey() returns "" until setAkey() is
     * called.
     */
    private String akey = "";

    private boolean isPayment; // MEANS IF IT'S FROM PAYMENT FUNCTION

    private boolean isBonus;

    private boolean couponAllow, signingAllow;

    /**
     * An int rather than a boolean, stored and returned unchanged; 0 when never set.
     */
    private int noDiscount;

    /**
     * These strings, like those on the next lines, start as empty strings, so their getters return
     * "" rather than null before any setter call.
     */
    private String ppe_nego = "", ppe_depno = "", ppe_memo = "";

    private String driver_text = "";

    private String nego_fee = "", ppe_cond = "";

    private String chk_sum = "", enc_idno = "", token = "";

    /**
     * No initializer, so getNtd() returns null until setNtd() is called, unlike the empty-string
     * fields above.
     */
    private String ntd;

    private boolean isAndoridPay;

    /**
     * Follows the JavaBeans boolean pattern, so isPayment() and setPayment() form one property
     * named payment; the same holds for isBonus/setBonus and isAndoridPay/setAndoridPay.
     */
    public boolean isPayment()
    {
        return this.isPayment;
    }

    public void setPayment(boolean isPayment)
    {
        this.isPayment = isPayment;
    }

    public String getCode()
    {
        return this.code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getSid()
    {
        return this.sid;
    }

    public void setSid(String sid)
    {
        this.sid = sid;
    }

    public String getEncode()
    {
        return this.encode;
    }

    public void setEncode(String encode)
    {
        this.encode = encode;
    }

    public String getQrid()
    {
        return this.qrid;
    }

    public void setQrid(String qrid)
    {
        this.qrid = qrid;
    }

    public String getAmount()
    {
        return this.amount;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getUrlFirst()
    {
        return this.urlFirst;
    }

    public void setUrlFirst(int urlFirst)
    {
        this.urlFirst = urlFirst;
    }

    public int getOnCarPayType()
    {
        return this.onCarPayType;
    }

    public void setOnCarPayType(int onCarPayType)
    {
        this.onCarPayType = onCarPayType;
    }

    public boolean isBonus()
    {
        return this.isBonus;
    }

    public void setBonus(boolean isBonus)
    {
        this.isBonus = isBonus;
    }

    public boolean isCouponAllow()
    {
        return this.couponAllow;
    }

    public void setCouponAllow(boolean couponAllow)
    {
        this.couponAllow = couponAllow;
    }

    public boolean isSigningAllow()
    {
        return this.signingAllow;
    }

    public void setSigningAllow(boolean signingAllow)
    {
        this.signingAllow = signingAllow;
    }

    public int getNoDiscount()
    {
        return this.noDiscount;
    }

    public void setNoDiscount(int noDiscount)
    {
        this.noDiscount = noDiscount;
    }

    public String getPpe_nego()
    {
        return this.ppe_nego;
    }

    public void setPpe_nego(String ppe_nego)
    {
        this.ppe_nego = ppe_nego;
    }

    public String getPpe_depno()
    {
        return this.ppe_depno;
    }

    public void setPpe_depno(String ppe_depno)
    {
        this.ppe_depno = ppe_depno;
    }

    public String getPpe_memo()
    {
        return this.ppe_memo;
    }

    public void setPpe_memo(String ppe_memo)
    {
        this.ppe_memo = ppe_memo;
    }

    public String getDriver_text()
    {
        return this.driver_text;
    }

    public void setDriver_text(String driver_text)
    {
        this.driver_text = driver_text;
    }

    public String getNego_fee()
    {
        return this.nego_fee;
    }

    public void setNego_fee(String nego_fee)
    {
        this.nego_fee = nego_fee;
    }

    public String getPpe_cond()
    {
        return this.ppe_cond;
    }

    public void setPpe_cond(String ppe_cond)
    {
        this.ppe_cond = ppe_cond;
    }

    public String getAkey()
    {
        return this.akey;
    }

    public void setAkey(String akey)
    {
        this.akey = akey;
    }

    public String getChk_sum()
    {
        return this.chk_sum;
    }

    public void setChk_sum(String chk_sum)
    {
        this.chk_sum = chk_sum;
    }

    public String getEnc_idno()
    {
        return this.enc_idno;
    }

    public void setEnc_idno(String enc_idno)
    {
        this.enc_idno = enc_idno;
    }

    public String getToken()
    {
        return this.token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getNtd()
    {
        return this.ntd;
    }

    public void setNtd(String ntd)
    {
        this.ntd = ntd;
    }

    public boolean isAndoridPay()
    {
        return this.isAndoridPay;
    }

    public void setAndoridPay(boolean isAndoridPay)
    {
        this.isAndoridPay = isAndoridPay;
    }
}// END class MPayBean
