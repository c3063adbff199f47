/*
 * Builds vertical advertising entries from JSON, each holding an id, image, link, type and whether
 * it opens inside a web view.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalCommercialBean {

    /**
     * The type is read as a plain int and is never checked against these constants.
     */
    public static final int TYPE_IN_APP = 0x01;
    public static final int TYPE_SENCHA = 0x02;
    public static final int TYPE_URL = 0x03;
    public static final int TYPE_SCHEME = 0x04;
    private String id;
    private String img;
    private String link;
    private boolean webView;
    private int type;

    public VerticalCommercialBean(JSONObject json) throws JSONException {
        id = json.getString("id");
        img = json.getString("img");
        link = json.getString("link");
        type = json.getInt("type");
        // webView is true unless openWindows is exactly "Y", so "N", "y" and "" all give true; any
        // missing key throws.
        webView = !"Y".equals(json.getString("openWindows"));
    }

    /**
     * Entries that fail to parse are logged and skipped, so the list can be shorter than the
     * array: three entries where the second lacks img yield two beans.
     */
    public static ArrayList<VerticalCommercialBean> initByJsonArray(JSONArray json) {
        int numberOfRecords = json.length();
        ArrayList<VerticalCommercialBean> vcBeanList = new ArrayList<>(numberOfRecords);
        for (int i = 0; i < numberOfRecords; i++) {
            try {
                vcBeanList.add(new VerticalCommercialBean(json.getJSONObject(i)));
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }
        return vcBeanList;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }

    public boolean isWebView() {
        return webView;
    }
}
