/*
 * Models one main-menu advertisement: an image, a link, a link type from the TYPE_* constants, and
 * flags for phone, GPS and web-view use. initByJsonArray turns a server array into a list,
 * skipping entries that the strict JSON constructor rejects. The second constructor builds an ad
 * directly from given values.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主功能表廣告
 */
public class MainMenuAd {

    public final static String TYPE_IN_APP = "1";//APP內連結
    public final static String TYPE_PAGEID = "2";//使用pageid開啟對應app頁面
    public final static String TYPE_URL    = "3";//一般網址
    public final static String TYPE_SCHEME = "4";

    private String id;
    private String type;
    private String img;
    private String link;
    private boolean phone;
    private boolean gps;
    private boolean webView;
    private String title;
    private String description;
    private String pageId;


    /**
     * id, type, img, link, phone, gps and webMode are required and throw JSONException when
     * missing, while title, desc and pageId default to "".
     */
    public MainMenuAd(JSONObject obj) throws JSONException {
        id = obj.getString("id");
        type = obj.getString("type");
        img = obj.getString("img");
        link = obj.getString("link");
        // The check ignores case: "y" or "Y" sets the flag, and any other value, including "yes",
        // clears it.
        phone = "Y".equals(obj.getString("phone").toUpperCase());
        gps = "Y".equals(obj.getString("gps").toUpperCase());
        // Only the exact string "0" turns web view off; any other value, such as "1" or "", turns
        // it on.
        webView = !"0".equals(obj.getString("webMode"));
        title = obj.optString("title","");
        description = obj.optString("desc","");
        pageId = obj.optString("pageId","");
    }

    public MainMenuAd(String id,String type, String img, String link, boolean phone, boolean gps, boolean webView,
                      String title, String description, String pageId) {
        this.id = id;
        this.type = type;
        this.img = img;
        this.link = link;
        this.phone = phone;
        this.gps = gps;
        this.webView = webView;
        this.title = title;
        this.description = description;
        this.pageId = pageId;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public boolean isPhone() {
        return phone;
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isWebView() {
        return webView;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Entries that fail to parse are logged and skipped, so the list may be shorter than the
     * array; e.g. an entry without "gps" is dropped.
     */
    public static ArrayList<MainMenuAd> initByJsonArray(JSONArray jsonArray){
        int size = jsonArray.length();
        ArrayList<MainMenuAd> ads = new ArrayList<MainMenuAd> (size);
        for(int i=0; i<size; i++){
            try {
                ads.add(new MainMenuAd(jsonArray.getJSONObject(i)));
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }
        return ads;
    }

    public String getPageId() {
        return pageId;
    }
}
