package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Price of one car type for a booking estimate: total price, luxury surcharge and the dispatch
 * condition that car type books with.
 */
public class CarTypePriceList implements Serializable {
    private final int id;
    private final String name;
    private final int totalPrice;
    private final int luxuryAddFee;
    private final String condition;

    public CarTypePriceList(JSONObject json) {
        id = json.optInt("Id");
        name = json.optString("Name");
        totalPrice = json.optInt("TotalPrice");
        luxuryAddFee = json.optInt("LuxuryAddFee");
        condition = json.optString("Condition");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public int getLuxuryAddFee() {
        return luxuryAddFee;
    }

    public String getCondition() {
        return condition;
    }
}
