/*
 * Holds payment scan details in public fields that are read and written directly; the constructor
 * only sets QRCode empty and isNetChecked false.
 */
package com.obtetec.gettaxi.bean;

public class TmpPayBean {
    public String target;
    public String _id;
    public PayCardBean cardBean;
    public String salesId;
    public String productId;
    public String mWorkId;
    public boolean isNetChecked;
    public String QRCode;
    public int scanType;
    public String shopId;
    public String districtQ;

    public TmpPayBean() {
        QRCode = "";
        isNetChecked = false;
    }
}
