package com.obtetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.data.Address;

/**
 * Location helpers: the device's last known position, the fallback positions used when there is
 * none, and straight-line distances in metres.
 */
public class LocationUtil {

    /**
     * Fallback position when no location is known (Taipei, the same point UiHelper sends when it
     * has no last-known location).
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(25.034727, 121.521622);

    public static LatLng getDefaultLatLng() {
        return DEFAULT_LAT_LNG;
    }

    /**
     * An address at the default position with no text yet; callers geocode the text afterwards.
     */
    public static Address getDefaultAddr() {
        return new Address("", getDefaultLatLng());
    }

    /**
     * The default position the app has settled on: the "PickTeam" default_latitude/longitude
     * (stored at login and when an origin is chosen), else getDefaultLatLng().
     */
    public static LatLng getSettingLatLng() {
        SharedPreferences prefs = TaxiApp.getAppContext().getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        String lat = prefs.getString("default_latitude", "");
        String lng = prefs.getString("default_longitude", "");
        if (lat.length() > 0 && lng.length() > 0) {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        return getDefaultLatLng();
    }

    /**
     * The device's best last known location from GPS or network, or null when there is none.
     */
    public static Location getCurrentLocation(Context context) {
        return UiHelper.getLocation(context);
    }

    /**
     * getCurrentLocation as a LatLng, or null when there is none.
     */
    public static LatLng getCurrentLatLng(Context context) {
        return locationToLatLng(getCurrentLocation(context));
    }

    public static LatLng getCurrentLatLngOrDefault(Context context) {
        LatLng latLng = getCurrentLatLng(context);
        return latLng != null ? latLng : getDefaultLatLng();
    }

    /**
     * Null for a null location.
     */
    public static LatLng locationToLatLng(Location location) {
        if (location == null) return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Straight-line (great-circle) distance between the two points in metres; -1 when either is
     * unknown (null), as callers pass the current position before there is one.
     */
    public static double getDistance(LatLng from, LatLng to) {
        if (from == null || to == null) return -1;
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }
}
