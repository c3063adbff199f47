/*
 * Holds one nearby-place result, built either from a nested JSON object or from a location, place
 * id, property and next URL supplied directly. initByJsonArray turns an array into a list and
 * silently drops elements that fail to parse. The class is Serializable, but its location is
 * transient, so a deserialized copy returns null from getLocation().
 */
package com.obtetec.gettaxi.bean;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyResult implements Serializable
{
    private String name, address, placeId, property, desc, nextUrl;

    private transient LatLng location;

    /**
     * Gives every string an empty default, so the four-argument constructor, which chains here,
     * leaves name, address and desc as "" rather than null.
     */
    private NearbyResult()
    {
        name = "";
        address = "";
        desc = "";
        placeId = "";
        property = "";
        nextUrl = "";
        location = null;
    }

    public NearbyResult(LatLng location, String placeId, String property, String nextUrl)
    {
        this();

        this.location = location;
        this.placeId = placeId;
        this.property = property;
        this.nextUrl = nextUrl;
    }

    /**
     * Requires the Display, PlaceInfo and PlaceInfo.Location objects plus PlaceId, Property,
     * DetailNext, Lat and Lng, and throws JSONException if any is missing. Minor and Major fall
     * back to "".
     */
    public NearbyResult(JSONObject object) throws JSONException
    {
        JSONObject subObject = object.getJSONObject("Display");

        JSONObject subObject2 = object.getJSONObject("PlaceInfo");

        JSONObject subObject3 = subObject2.getJSONObject("Location");

        name = subObject.optString("Minor");

        address = subObject.optString("Major");

        desc = subObject.optString("", "");

        placeId = subObject2.getString("PlaceId");

        property = subObject2.getString("Property");

        nextUrl = subObject2.getString("DetailNext");

        location = new LatLng(subObject3.getDouble("Lat"), subObject3.getDouble("Lng"));
    }

    public static ArrayList<NearbyResult> initByJsonArray(JSONArray array)
    {
        int size = array.length();

        ArrayList<NearbyResult> list = new ArrayList<NearbyResult>(size);

        for (int i = 0; i < size; ++i)
        {
            try
            {
                // A parse failure, or any other exception, skips that element with no logging, so
                // an array of five with one element lacking PlaceInfo yields four results.
                list.add(new NearbyResult(array.getJSONObject(i)));
            }
            catch (Exception e)
            {
                continue;
            }
        }// END for( int i = 0; i < size; ++i )

        return list;
    }// END public static ArrayList<NearbyResult> initByJsonArray( JSONArray array )

    public String getName()
    {
        return this.name;
    }

    public String getAddress()
    {
        return this.address;
    }

    public String getPlaceId()
    {
        return this.placeId;
    }

    public String getProperty()
    {
        return this.property;
    }

    public String getDesc()
    {
        return this.desc;
    }

    public String getNextUrl()
    {
        return this.nextUrl;
    }

    public LatLng getLocation()
    {
        return this.location;
    }

}// END public class NearbyResult implements Serializable
