/*
 * Describes one tutorial gallery item read from JSON: its title, icon, target link and how the
 * link opens, plus its position in the list.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialGallery implements Serializable {
    public static final String MODE_BROWSER = "0";
    public static final String MODE_WEBVIEW = "2";
    private String name;
    private String imgUrl;
    private String link;
    private String mode;
    private int no;


    /**
     * name and iconUrl are required and throw if absent. toUrl defaults to "", and webMode
     * defaults to "0", which equals MODE_BROWSER. i is the position the caller passes in.
     */
    public TutorialGallery(JSONObject j, int i) throws JSONException {
        name = j.getString("name");
        imgUrl = j.getString("iconUrl");
        link = j.optString("toUrl", "");
        mode = j.optString("webMode", "0");
        no = i;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLink() {
        return link;
    }

    public String getMode() {
        return mode;
    }

    public int getNo() {
        return no;
    }
}
