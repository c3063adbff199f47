/*
 * Describes one order form with a name, an optional url and an icon Drawable that the caller sets
 * afterwards. initByJsonArray turns a JSON array into a list that is never empty and falls back to
 * a single default form when nothing usable is found.
 */
package com.obtetec.gettaxi.bean;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form implements Serializable {
    private String name = "";
    private Drawable drawable = null; // 圖示
    private String url = "";


    public Form(){

    }

    public Form(JSONObject json) throws JSONException {
        // name is required, so a missing name throws; url falls back to "".
        name = json.getString("name");
        url = json.optString("url","");
    }

    public static ArrayList<Form> initByJsonArray(JSONArray array){
        ArrayList<Form> mArrayList;
        if(array != null){ //含有表單
            mArrayList = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // An entry that throws while parsing is dropped without logging.
                try {
                    Form mForm = new Form(array.getJSONObject(i));
                    mArrayList.add(mForm);
                } catch (Exception e) { }
            }
            // If the array was empty or every entry failed, the default form is added so the list
            // has at least one element.
            if(mArrayList.size() <= 0){
                mArrayList.add(defaultForm());
            }
        }else {
            // A null array also yields a one-element list holding the default form; it is wrapped
            // in ArrayList so the list can still be changed.
            mArrayList = new ArrayList<>(Collections.singletonList(defaultForm()));
        }
        return mArrayList;
    }

    public static Form defaultForm(){
        // The default form has the fixed immediate-call label as its name, an empty url and no
        // drawable.
        Form defaultForm;
        defaultForm = new Form();
        defaultForm.name = "馬上叫";
        defaultForm.url = "";
        return defaultForm;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getUrl() {
        return url;
    }
}
