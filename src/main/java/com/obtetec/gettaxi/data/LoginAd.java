/*
 * Carries one login-screen advert parsed from JSON: a name, an image URL and a target that is
 * either a link or a page id, chosen by its type code. It implements Serializable, so instances
 * can be written with Java serialization.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAd implements Serializable {
    /**
     * Type codes compared against getType(); the constructor stores whatever type string arrives
     * without checking it against these.
     */
    public static final String TYPE_PAGEID = "2";
    public static final String TYPE_URL = "3";
    private String name;
    private String imgUrl;
    private String link;
    private String type;
    private String pageId;

    /**
     * name and iconUrl are required, so getString throws JSONException and construction fails when
     * either is missing. toUrl and pageId default to empty, and type defaults to TYPE_URL, so an
     * advert without a type is treated as a link.
     */
    public LoginAd(JSONObject json) throws JSONException {
        this.name = json.getString("name");
        this.imgUrl = json.getString("iconUrl");
        this.link = json.optString("toUrl", "");
        this.type = json.optString("type", TYPE_URL);
        this.pageId = json.optString("pageId", "");
    }

    public String getName() {
        return this.name;
    }
    public String getImgUrl() {
        return this.imgUrl;
    }
    public String getLink() {
        return this.link;
    }
    public String getType() {
        return this.type;
    }
    public String getPageId() {
        return this.pageId;
    }
}
