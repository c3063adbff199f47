/*
 * Holds the text and button list for a pop-up style message read from one JSON object. The parsing
 * constructor copies four string fields and turns each entry of the "PopButtons" array into an
 * inner PopButtons; the getters hand these back unchanged.
 */
package com.obtetec.gettaxi.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInfo {

    private String title = "";
    private String secondTitle = "";
    private String content = "";
    private String tips = "";
    /**
     * Stays null, not an empty list, when the JSON has no "PopButtons" array or the array is
     * empty, so callers must check for null before iterating.
     */
    private ArrayList<PopButtons> popButtons = null;

    public ActivityInfo() {
        super();
    }

    public ActivityInfo(JSONObject jso) {
        this();
        title = jso.optString("Title");
        secondTitle = jso.optString("SecondTitle");
        content = jso.optString("Content");
        tips = jso.optString("Tips");

        JSONArray Buttonsjsonarray = jso.optJSONArray("PopButtons");
        if(Buttonsjsonarray != null && Buttonsjsonarray.length() > 0){
            popButtons = new ArrayList<>();
            for(int i =0; i < Buttonsjsonarray.length(); i++){
                popButtons.add(new PopButtons(Buttonsjsonarray.optJSONObject(i)));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public String getContent() {
        return content;
    }

    public String getTips() {
        return tips;
    }

    public ArrayList<PopButtons> getPopButtons() {
        return popButtons;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing ActivityInfo and
     * can only be created through one.
     */
    public class PopButtons{
        String buttonText;
        String activity;
        String eventValue;

        public PopButtons(JSONObject jso) {
            // Missing keys come back from optString as empty strings rather than null.
            buttonText = jso.optString("ButtonText");
            activity = jso.optString("Activity");
            eventValue = jso.optString("EventValue");
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getActivity() {
            return activity;
        }

        public String getEventValue() {
            return eventValue;
        }
    }

}
