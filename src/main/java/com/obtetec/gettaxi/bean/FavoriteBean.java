/*
 * Represents a saved place as a name plus an Address, which holds address text and a LatLng. A
 * FavoriteBean is made directly, copied, parsed from JSON, or loaded through FavoriteDb. Each
 * static loader opens its own FavoriteDb, runs one query and closes it before returning.
 * initByJsonArray parses entry by entry, and an entry that fails is logged and skipped.
 */
package com.obtetec.gettaxi.bean;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteBean implements Serializable {
    public static final String TYPE_HOME = "home";
    public static final String TYPE_COMPANY = "company";
    public static final String TYPE_SELF = "self";

    private String id;
    private String name;    // 名稱
    private Address address;

    public FavoriteBean(String id, String name, Address address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public FavoriteBean(JSONObject json) throws JSONException {
        // name, addr, lat and lng are all required; a missing key or a non-numeric lat/lng throws
        // JSONException.
        name = json.getString("name");

        String addr = json.getString("addr");
        double lat = json.getDouble("lat");
        double lng = json.getDouble("lng");
        LatLng latLng = new LatLng(lat, lng);
        address = new Address(addr, latLng);
    }

    public FavoriteBean(FavoriteBean bean) {
        // The Address reference is shared with the source bean, not duplicated.
        name = bean.name;
        address = bean.address;
    }

    public static ArrayList<FavoriteBean> initByJsonArray(JSONArray arry) {
        int length = arry.length();
        ArrayList<FavoriteBean> list = new ArrayList<>(length);

        // A bad entry is logged together with the whole array text and then skipped, so the list
        // can be shorter than the array.
        for (int i = 0; i < length; i++) {
            try {
                JSONObject json = arry.getJSONObject(i);
                list.add(new FavoriteBean(json));
            } catch (Exception e) {
                CrashUtil.logException(e, "array", arry.toString());
            }
        }

        return list;
    }

    public static ArrayList<FavoriteBean> getFavoriteList(Context context) {
        FavoriteDb db = new FavoriteDb(context);
        db.open();
        // getAll runs between open and close; the same pattern is repeated by the home and company
        // lookups below.
        ArrayList<FavoriteBean> list = db.getAll(context);
        db.close();

        return list;
    }

    public static FavoriteBean getFavoriteHome(Context context) {
        FavoriteDb db = new FavoriteDb(context);
        db.open();
        // Matched by the fixed home label as the stored name.
        FavoriteBean home = db.getByName("住家");
        db.close();

        return home;
    }

    public static FavoriteBean getFavoriteCompany(Context context) {
        FavoriteDb db = new FavoriteDb(context);
        db.open();
        // Matched by the fixed company label as the stored name.
        FavoriteBean company = db.getByName("公司");
        db.close();

        return company;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }

}
