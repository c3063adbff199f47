/*
 * Holds one booking-duration choice read from a JSON object: its label from "Display" and its
 * count from "Hours". Absent keys keep the empty label and zero.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingHours implements Serializable {

    private String display = "";
    private int hours = 0;


    public BookingHours() {

    }

    public BookingHours(JSONObject data) throws JSONException {
        this();

        display = data.optString("Display");
        hours = data.optInt("Hours");
    }

    public int getHours() {
        return hours;
    }

    public String getDisplay() {
        return display;
    }
}
