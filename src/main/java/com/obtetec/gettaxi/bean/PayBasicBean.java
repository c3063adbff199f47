/*
 * Serializable base record of a payment: business, phone, car, fare, history row and work ids,
 * outcome messages and status codes. Each value is stored and returned unchanged through its
 * getter and setter. Strings start as null and ints as 0 until set. OnCarPromptBean extends this
 * class, so it inherits these fields and the Serializable marker.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

public class PayBasicBean implements Serializable
{
    /**
     * fare and the other strings are kept as text, so no amount parsing or validation happens
     * here.
     */
    private String business, id, phone, memo, carNo, fare;

    private String historyRowID, historyWorkID, failedReason, successMsg, takeTaxiDate, payMethod;

    /**
     * An int kept separately from the payMethod string; setting one does not update the other.
     */
    private int payMethodUI;

    private String carGroup;

	/**
	 * Separate from carNo; each has its own accessor pair.
	 */
	private String carLicenseNum;
	
    /**
     * Capitalized field read by getPayStatus and written by setPayStatus; 0 until set.
     */
    private int PayStatus;

    /**
     * An int here, although MPayBean keeps a boolean of the same name; the two classes do not
     * share the value.
     */
    private int couponAllow;

    public String getBusiness()
    {
        return business;
    }

    public void setBusiness(String business)
    {
        this.business = business;
    }

    public String getPayMethod()
    {
        return this.payMethod;
    }

    public void setPayMethod(String payMethod)
    {
        this.payMethod = payMethod;
    }

    public int getPayMethodUI()
    {
        return this.payMethodUI;
    }

    public void setPayMethodUI(int payMethodUI)
    {
        this.payMethodUI = payMethodUI;
    }

    public String getCarGroup()
    {
        return this.carGroup;
    }

    public void setCarGroup(String carGroup)
    {
        this.carGroup = carGroup;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCarLicenseNum()
    {
        return carLicenseNum;
    }

    public void setCarLicenseNum(String carLicenseNum)
    {
        this.carLicenseNum = carLicenseNum;
	}

    public String getTakeTaxiDate()
    {
        return takeTaxiDate;
    }

    /**
     * Stores the given string as is; no date parsing or format check takes place.
     */
    public void setTakeTaxiDate(String time)
    {
        takeTaxiDate = time;
    }

    public String getCarNo()
    {
		return carNo;
	}

    public void setCarNo(String carNo)
    {
		this.carNo = carNo;
	}

    public String getFare()
    {
        return this.fare;
    }

    public void setFare(String fare)
    {
        this.fare = fare;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public String getFailedReason()
    {
        return this.failedReason;
    }

    public void setFailedReason(String failedReason)
    {
        this.failedReason = failedReason;
    }

    public String getSuccessMsg()
    {
        return this.successMsg;
    }

    public void setSuccessMsg(String successMsg)
    {
        this.successMsg = successMsg;
    }

    public String getHistoryRowID()
    {
        return historyRowID;
    }

    public void setHistoryRowID(String historyRowID)
    {
        this.historyRowID = historyRowID;
    }

    public String getHistoryWorkID()
    {
        return historyWorkID;
    }

    public void setHistoryWorkID(String historyWorkID)
    {
        this.historyWorkID = historyWorkID;
    }

    public int getCouponAllow()
    {
        return couponAllow;
    }

    public void setCouponAllow(int couponAllow)
    {
        this.couponAllow = couponAllow;
    }

    public int getPayStatus()
    {
        return PayStatus;
    }

    public void setPayStatus(int status)
    {
        this.PayStatus = status;
    }

    public String getPhone()
    {
        return this.phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }
}// END public class PayBasicBean
