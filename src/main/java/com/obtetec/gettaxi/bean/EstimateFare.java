package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

/**
 * Estimated fare range of one dynamic flag, from the "fare_info" list of the estimate reply.
 */
public class EstimateFare {
    private final int minFare;
    private final int maxFare;
    private final String fareMsg;

    public EstimateFare(JSONObject json) {
        minFare = json.optInt("min_fare");
        maxFare = json.optInt("max_fare");
        fareMsg = json.optString("fare_msg");
    }

    public int getMinFare() {
        return minFare;
    }

    public int getMaxFare() {
        return maxFare;
    }

    public String getFareMsg() {
        return fareMsg;
    }
}
