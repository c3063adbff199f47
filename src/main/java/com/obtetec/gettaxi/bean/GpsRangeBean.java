package com.obtetec.gettaxi.bean;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Rectangular service area given by its longitude and latitude bounds, edges included.
 */
public class GpsRangeBean implements Serializable {

    private final double lngMax;
    private final double lngMin;
    private final double latMax;
    private final double latMin;

    public GpsRangeBean(double lngMax, double lngMin, double latMax, double latMin) {
        this.lngMax = lngMax;
        this.lngMin = lngMin;
        this.latMax = latMax;
        this.latMin = latMin;
    }

    /**
     * Bounds as decimal text, in the same order. Text that is not a number throws
     * NumberFormatException.
     */
    public GpsRangeBean(String lngMax, String lngMin, String latMax, String latMin) {
        this(Double.parseDouble(lngMax), Double.parseDouble(lngMin), Double.parseDouble(latMax), Double.parseDouble(latMin));
    }

    public GpsRangeBean(GpsRangeBean origin) {
        this(origin.lngMax, origin.lngMin, origin.latMax, origin.latMin);
    }

    /**
     * A null point is outside every range.
     */
    public boolean isInArea(LatLng latLng) {
        return latLng != null
                && latLng.longitude >= lngMin && latLng.longitude <= lngMax
                && latLng.latitude >= latMin && latLng.latitude <= latMax;
    }
}
