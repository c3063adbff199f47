/*
 * Help sidebar entry parsed from one JSON object. The constructor reads every field with optInt or
 * optString, so a missing key falls back to a default instead of throwing. Getters expose the
 * values afterwards.
 */
package com.obtetec.gettaxi.data;

import org.json.JSONObject;

public class HelpSideBar {
    /**
     * Candidate values for getTypeSetting(); the constructor's default of 1 matches none of them.
     */
    public final static int TYPE_PAGEID = 2;
    public final static int TYPE_URL = 3;
    public final static int TYPE_WEBVIEW = 4;

    private int typeSetting;
    private String pageId;
    private String url;
    private String title;
    private String alertPage;
    private String alertTitle;
    private String alertContent;
    private String csId;

    public HelpSideBar(JSONObject obj) {
        // A missing or non-numeric typeSetting yields 1.
        typeSetting = obj.optInt("typeSetting", 1);
        pageId = obj.optString("pageId", "");
        url = obj.optString("url", "");
        title = obj.optString("title", "");

        // Defaults to "N", unlike the other strings, which default to empty.
        alertPage = obj.optString("alertPage", "N");
        alertTitle = obj.optString("alertTitle", "");
        alertContent = obj.optString("alertContent", "");
        // The JSON key is lowercase "csid".
        csId = obj.optString("csid","");
    }

    public int getTypeSetting() {
        return typeSetting;
    }

    public String getPageId() {
        return pageId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Title is the only field that can change after construction.
     */
    public void setTitle(String t) {
        title = t;
    }

    public String getTitle() {
        return title;
    }

    public String getAlertPage() {
        return alertPage;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertContent() {
        return alertContent;
    }

    public String getCsId() {
        return csId;
    }
}
