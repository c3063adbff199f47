/*
 * Holds one optional extra charge read from a JSON object: id, name, description and price, each
 * defaulting to 0 or empty text when its key is absent.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingOtherFee implements Serializable {

    private int id;
    private String name;
    private String description;
    private int price;

    public BookingOtherFee(){
        this.id = 0;
        this.name = "";
        this.description = "";
        this.price = 0;
    }

    public BookingOtherFee(JSONObject data) throws JSONException {
        this();

        id = data.optInt("Id");
        name = data.optString("Name");
        description = data.optString("Description");
        // The price comes from the "AddPrice" key; optInt gives 0 when that key is missing or not
        // numeric.
        price = data.optInt("AddPrice");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }
}
