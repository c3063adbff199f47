/*
 * Holds a negotiated-fare message: price, pickup and drop-off addresses in both requested and real
 * form, and notes from the negotiation and from the driver. It can be built from JSON text, a
 * JSONObject or direct values, and toString writes part of it back out as JSON.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.util.CrashUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PpeNegoMsgBean implements Serializable {

    private int sn;
    private String ppe_comid;
    private String on_addr;
    private String of_addr;
    private String real_on_addr;
    private String real_of_addr;
    private String price;
    private String nego_memo;
    private String drv_memo;

    public PpeNegoMsgBean(String data) throws JSONException {
        this(new JSONObject(data));
    }

    /**
     * price is the only required key, and getString throws JSONException without it. A missing sn
     * becomes -1, and missing strings become empty.
     */
    public PpeNegoMsgBean(JSONObject master) throws JSONException {
        this.sn = master.optInt("sn", -1);
        this.ppe_comid = master.optString("ppe_comid", "");
        this.price = master.getString("price");
        this.nego_memo = master.optString("nego_memo", "");
        this.on_addr = master.optString("on_addr", "");
        this.real_on_addr = master.optString("real_on_addr", "");
        this.of_addr = master.optString("of_addr", "");
        this.real_of_addr = master.optString("real_of_addr", "");
        this.drv_memo = master.optString("drv_memo", "");
    }

    /**
     * Leaves ppe_comid, nego_memo and drv_memo null, unlike the JSON constructors, which default
     * them to empty text.
     */
    public PpeNegoMsgBean(int sn, String price, String on_addr, String of_addr, String real_on_addr, String real_of_addr) {
        this.sn = sn;
        this.price = price;
        this.on_addr = on_addr;
        this.of_addr = of_addr;
        this.real_on_addr = real_on_addr;
        this.real_of_addr = real_of_addr;
    }

    public String getPpe_comid() {
        return ppe_comid;
    }

    public String getPrice() {
        return price;
    }

    public String getNego_memo() {
        return nego_memo;
    }

    public String getOf_addr() {
        return of_addr;
    }

    public String getOn_addr() {
        return on_addr;
    }

    public String getDrv_memo() {
        return drv_memo;
    }

    public int getSn() {
        return sn;
    }

    public String getReal_on_addr() {
        return real_on_addr;
    }

    public String getReal_of_addr() {
        return real_of_addr;
    }

    @Override
    public String toString() {
        // Writes six fields and leaves out sn and both real addresses. A failure is logged, and
        // the partly filled JSON is returned.
        JSONObject master = new JSONObject();

        try {
            master.put("ppe_comid",		ppe_comid);
            master.put("price",			price);
            master.put("nego_memo",		nego_memo);
            master.put("of_addr",		of_addr);
            master.put("on_addr",		on_addr);
            master.put("drv_memo",		drv_memo);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return master.toString();
    }
}
