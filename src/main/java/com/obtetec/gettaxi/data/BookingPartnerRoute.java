package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A fixed route offered by a booking partner, picked by its name.
 */
public class BookingPartnerRoute implements Serializable {
    private final String name;

    public BookingPartnerRoute(JSONObject json) {
        name = json.optString("Name");
    }

    public String getName() {
        return name;
    }
}
