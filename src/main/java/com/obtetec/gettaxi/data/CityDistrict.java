/*
 * Pairs a city name with its district names, held as a public array.
 */
package com.obtetec.gettaxi.data;

public class CityDistrict {
    public String mName;
    public String[] mDistrict;

    public CityDistrict(String name, String[] district) {
        mName = name;
        mDistrict = district;
    }
}
