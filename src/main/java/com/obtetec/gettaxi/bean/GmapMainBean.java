package com.obtetec.gettaxi.bean;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One nearby car on the home map: its position and its state code ("1"/"9" free, "2"/"8" busy,
 * "a" out of service).
 */
public class GmapMainBean {

    private final LatLng latLng;
    private final String carState;

    public GmapMainBean(double gpsx, double gpsy, String carState) {
        this.latLng = new LatLng(gpsy, gpsx);
        this.carState = carState;
    }

    /**
     * A car-list row in the order [gpsx, gpsy, state], i.e. longitude before latitude.
     */
    public GmapMainBean(JSONArray row) {
        this(row.optDouble(0), row.optDouble(1), row.optString(2));
    }

    /**
     * Parses the car field of a "carlist" reply: cars separated by "^", each "gpsx,gpsy,state".
     * A malformed car is logged and skipped.
     */
    public static ArrayList<GmapMainBean> initCarList(String cars) {
        ArrayList<GmapMainBean> list = new ArrayList<>();
        for (String car : cars.split("\\^")) {
            try {
                String[] fields = car.split(",");
                list.add(new GmapMainBean(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), fields[2].trim()));
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }
        return list;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getCarState() {
        return carState;
    }
}
