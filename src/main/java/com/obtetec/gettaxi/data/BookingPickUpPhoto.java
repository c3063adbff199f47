/*
 * Holds one pickup photo record, a photo URL and a state text, filled either from a JSON object
 * or, through test(), from fixed sample values; both fields start as empty strings.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONObject;

public class BookingPickUpPhoto implements Serializable {

    private String photoUrl = "";
    private String state = "";

    public BookingPickUpPhoto(){

    }

    public static BookingPickUpPhoto test() {
        BookingPickUpPhoto test = new BookingPickUpPhoto();
        test.photoUrl = "http://photos.example:8088/img/conditionsimg/conditions180928135613541.jpg";
        test.state = "已取件";

        return test;
    }

    public BookingPickUpPhoto(JSONObject jsonObject) {
        this();

        // optString gives an empty string when "Url" or "State" is absent.
        this.photoUrl = jsonObject.optString("Url");
        this.state = jsonObject.optString("State");
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getState() {
        return state;
    }
}
