/*
 * Holds a member's call-car account, parsed in one pass from a server JSON object: login and
 * contact fields, a car limit, and a list of preset pickup addresses. After construction the
 * object is only read through getters. The address list and the memo list grow together, so index
 * i in one matches index i in the other.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.util.Triple;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallCarInfo {
    private String memId;
    private String name;
    private String phone;
    private String password;
    private int maxCar;
    // 預設上車地點：地址、備註、地點代號 (set_id)
    private ArrayList<Triple<Address, String, String>> address;
    private ArrayList<String> addrMemo;
    private boolean onCarExpire;
    private int timeout;
    private String contact;
    private String dispatchName;
    private boolean addrChange; // 可否更改上車地點

    /**
     * When the JSON has no "addr_change", addresses default to changeable.
     */
    public CallCarInfo(JSONObject obj) throws JSONException {
        this(obj, true);
    }

    /**
     * addrChange is used when the JSON has no "addr_change"; a copy restored from preferences
     * passes false, so addresses stay fixed until the server allows otherwise.
     */
    public CallCarInfo(JSONObject obj, boolean addrChange) throws JSONException {
        memId = obj.getString("memid");
        name = obj.getString("name");
        phone = obj.getString("phone");
        password = obj.getString("password");
        maxCar = obj.getInt("max_carnum");
        JSONArray jarray = obj.getJSONArray("addr_list");
        // Sized to the JSON array, but entries that fail to parse are skipped, so both lists can
        // end up shorter than addr_list.
        address = new ArrayList<>(jarray.length());
        addrMemo = new ArrayList<>(jarray.length());

        for (int i = 0; i < jarray.length(); i++) {
            // A bad entry (missing addr, lat or lng, or wrong type) is dropped silently. Missing
            // top-level keys such as memid or addr_list still throw JSONException out of the
            // constructor.
            try {
                JSONObject jobj2 = jarray.getJSONObject(i);
                String tmpaddr = jobj2.getString("addr");
                double tmpaddrx = jobj2.getDouble("lat");
                double tmpaddry = jobj2.getDouble("lng");
                address.add(new Triple<>(new Address(tmpaddr, new LatLng(tmpaddrx, tmpaddry)),
                        jobj2.optString("addr_memo", ""), jobj2.optString("set_id", "")));
                // The same memo is already the Triple's second element; it is kept here too so
                // getAddrMemo can read it by index.
                addrMemo.add(jobj2.optString("addr_memo", ""));
            } catch (Exception ignored) {
            }
        }

        // An absent "oncar_expire" counts as true.
        this.onCarExpire = obj.optBoolean("oncar_expire", true);
        this.contact = obj.optString("contacts", "");
        this.dispatchName = obj.optString("dispatch_name", "");
        // Fixed at 15; the JSON is not consulted.
        this.timeout = 15;
        // A value present in the JSON wins over the parameter.
        this.addrChange = obj.optBoolean("addr_change", addrChange);
    }

    public boolean isAddrChange() {
        return addrChange;
    }

    public String getMemId() {
        return memId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getMaxCar() {
        return maxCar;
    }

    public ArrayList<Triple<Address, String, String>> getAddress() {
        return address;
    }

    public Triple<Address, String, String> getAddress(int index) {
        // Throws IndexOutOfBoundsException for an index outside the parsed list.
        return address.get(index);
    }

    public ArrayList<String> getAddrMemo() {
        return addrMemo;
    }

    public String getAddrMemo(int index) {
        return addrMemo.get(index);
    }

    public String getContact() {
        return contact;
    }

    public String getDispatchName() {
        return dispatchName;
    }

    public boolean isOnCarExpire() {
        return onCarExpire;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getPassword() {
        return password;
    }
}
