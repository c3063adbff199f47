/*
 * Extends the payment record base with prompt fields: a title, three key and value string pairs,
 * msgremid, a payment method string and an epay integer, all behind plain accessors.
 */
package com.obtetec.gettaxi.bean;

public class OnCarPromptBean extends PayBasicBean
{

    /**
     * paymethod is a separate field from the inherited payMethod, reached through getPaymethod
     * rather than getPayMethod, so setting one leaves the other unchanged.
     */
    private String paymethod, title, key1, key2, key3, key1val, key2val, key3val, msgremid;

    /**
     * 0 until setEpay is called; the class gives no meaning to its values.
     */
    private int epay;

    public String getPaymethod()
    {
        return paymethod;
    }

    public void setPaymethod(String paymethod)
    {
        this.paymethod = paymethod;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getKey1()
    {
        return key1;
    }

    public void setKey1(String key1)
    {
        this.key1 = key1;
    }

    public String getKey2()
    {
        return key2;
    }

    public void setKey2(String key2)
    {
        this.key2 = key2;
    }

    public String getKey1val()
    {
        return key1val;
    }

    public void setKey1val(String key1val)
    {
        this.key1val = key1val;
    }

    public String getKey2val()
    {
        return key2val;
    }

    public void setKey2val(String key2val)
    {
        this.key2val = key2val;
    }

    public String getKey3()
    {
        return key3;
    }

    public void setKey3(String key3)
    {
        this.key3 = key3;
    }

    public String getKey3val()
    {
        return key3val;
    }

    public void setKey3val(String key3val)
    {
        this.key3val = key3val;
    }

    public String getMsgremid()
    {
        return msgremid;
    }

    public void setMsgremid(String msgremid)
    {
        this.msgremid = msgremid;
    }

    public int getEpay()
    {
        return epay;
    }

    public void setEpay(int epay)
    {
        this.epay = epay;
    }
}
