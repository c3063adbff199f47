/*
 * Holds the prompt shown after a good rating, read once from a JSON object in the constructor.
 * Every field is final and is exposed only through its getter, so the values never change after
 * parsing.
 */
package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

/**
 * What to ask after a good rating: the in-app review, the store page or a survey, with the
 * prompt's text and button labels.
 */
public class RatingScoreInfo {
    private final String content;
    private final String buttonCancel;
    private final String buttonGo;
    private final String surveyEvent;
    private final String surveyUrl;
    private final boolean showInApp;
    private final boolean showStore;

    /**
     * An absent key yields an empty string, or false for the two flags, so a missing key means an
     * empty text or an option that is not offered, never null.
     */
    public RatingScoreInfo(JSONObject json) {
        content = json.optString("content");
        buttonCancel = json.optString("buttonCancel");
        buttonGo = json.optString("buttonGo");
        surveyEvent = json.optString("surveyEvent");
        surveyUrl = json.optString("surveyUrl");
        showInApp = json.optBoolean("showInApp");
        showStore = json.optBoolean("showStore");
    }

    public String getContent() {
        return content;
    }

    public String getButtonCancel() {
        return buttonCancel;
    }

    public String getButtonGo() {
        return buttonGo;
    }

    public String getSurveyEvent() {
        return surveyEvent;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public boolean isShowInApp() {
        return showInApp;
    }

    public boolean isShowStore() {
        return showStore;
    }
}
