/*
 * Holds one bookable vehicle option parsed from a JSON object: id, name, prices, passenger limits,
 * content text and a table from passenger count to maximum baggage. Every value is read once in
 * the JSON constructor and exposed through getters, and only the baggage table has a setter.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingCarType implements Serializable {

    private int id = 0;
    private String name = "";
    private String originalPrice = "";
    private String price = "";
    private String carLoadBase = "";
    private int maxPassengers = 1;
    private int minPassengers = 0;
    /**
     * Maps a passenger count to its baggage limit. It stays null after the no-arg constructor and
     * is an empty map when the JSON has no CarLoadMapping.
     */
    private HashMap<Integer, Integer> hashMap;
    private String content = "";

    public BookingCarType() {
    }

    public BookingCarType(JSONObject json) throws JSONException {
        this();

        id = json.optInt("Id");
        name = json.optString("Name");
        // Prices are read as integers and kept as decimal strings, so a missing or non-numeric
        // value becomes "0".
        originalPrice = String.valueOf(json.optInt("OrignalPrice"));
        // AddPrice replaces Price whenever it is non-zero: AddPrice 50 with Price 300 gives "50",
        // while AddPrice 0 or absent gives "300".
        price = String.valueOf(json.optInt((json.optInt("AddPrice") == 0) ? "Price" : "AddPrice"));
        carLoadBase = json.optString("CarLoadBase");
        // A missing key gives 0 here, replacing the field default of 1.
        maxPassengers = json.optInt("BaseMaxPassengers");
        minPassengers = json.optInt("BaseMinPassengers");
        hashMap = new HashMap<>();

        JSONArray jsonArray = json.optJSONArray("CarLoadMapping");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A repeated passenger count keeps the last entry's baggage value. An element that
                // is not an object makes getJSONObject throw a JSONException out of the
                // constructor.
                hashMap.put(jsonArray.getJSONObject(i).optInt("Passengers"), jsonArray.getJSONObject(i).optInt("MaxBaggage"));
            }
        }

        content = json.optString("Content");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getCarLoadBase() {
        return carLoadBase;
    }

    public int getMaxPassengers() {
        return maxPassengers;
    }

    public int getMinPassengers() {
        return minPassengers;
    }

    public void setHashMap(HashMap<Integer, Integer> hashMap) {
        this.hashMap = hashMap;
    }

    public HashMap<Integer, Integer> getHashMap() {
        return hashMap;
    }

    public String getContent() {
        return content;
    }

}
