/*
 * Pairs a city name with a public array of district LatLng strings, stored as given.
 */
package com.obtetec.gettaxi.data;

public class CityDistrictLatLng {
    public String mName;
    public String[] mDistrictLatLng;

    public CityDistrictLatLng(String name, String[] districtLatLng) {
        mName = name;
        mDistrictLatLng = districtLatLng;
    }
}
