/*
 * Turns one route object from a directions-style JSON response into typed fields: the bounds box,
 * the first leg's distance in metres and duration in seconds, the start and end addresses and
 * coordinates, and the overview path as a list of LatLng points. All parsing happens in the
 * constructor, so an instance is either fully filled or construction fails with JSONException, and
 * the getters only return what was read.
 */
package com.obtetec.gettaxi.bean;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteBean {
    public RouteBean(JSONObject jsonObject) throws JSONException {
        bounds = new Bounds(jsonObject.getJSONObject("bounds"));

        // Only the first leg is read and any later legs are ignored; an empty legs array throws
        // JSONException here.
        JSONObject legsObj = jsonObject.getJSONArray("legs").getJSONObject(0);

        JSONObject distanceObj = legsObj.getJSONObject("distance");
        distance = distanceObj.getInt("value");

        JSONObject durationObj = legsObj.getJSONObject("duration");
        duration = durationObj.getInt("value");

        startAddress = legsObj.getString("start_address");

        JSONObject startLocationObj = legsObj.getJSONObject("start_location");
        startLocation = new LatLng(startLocationObj.getDouble("lat"), startLocationObj.getDouble("lng"));

        endAddress = legsObj.getString("end_address");

        JSONObject endLocationObj = legsObj.getJSONObject("end_location");
        endLocation = new LatLng(endLocationObj.getDouble("lat"), endLocationObj.getDouble("lng"));

        polyLine = decodePolyLine(jsonObject.getJSONObject("overview_polyline").getString("points"));
    }

    private Bounds bounds;
    private int distance; //m
    private int duration; //sec
    private String startAddress;
    private LatLng startLocation;
    private String endAddress;
    private LatLng endLocation;
    private ArrayList<LatLng> polyLine;

    public Bounds getBounds() {
        return bounds;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public LatLng getEndLocation() {
        return endLocation;
    }

    public ArrayList<LatLng> getPolyLine() {
        return polyLine;
    }

    // 解碼 Polyline
    private ArrayList<LatLng> decodePolyLine(final String poly) {
        // Decodes the encoded polyline format. Each value is a run of characters, and each
        // character minus 63 gives a 5-bit chunk, least significant first, with bit 0x20 meaning
        // another chunk follows. Latitude and longitude alternate, and each value is a delta added
        // to the running total. An empty string gives an empty list, and a string that ends
        // partway through a value makes charAt throw.
        final int len = poly.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        final ArrayList<LatLng> decoded = new ArrayList<>();

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // The low bit holds the sign. For example, a lone 'B' gives 66-63=3 with no
            // continuation bit and the low bit set, so the delta is ~(3>>1) = -2, which moves lat
            // by -0.00002 degrees after the division below.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Totals are kept as integers in units of 1e-5 degrees, so deltas add up exactly; the
            // division turns them into degrees.
            decoded.add(new LatLng(lat / 100000d, lng / 100000d));
        }

        return decoded;
    }

    private class Bounds {
        public Bounds(JSONObject jsonObject) throws JSONException {
            JSONObject northeastObj = jsonObject.getJSONObject("northeast");
            JSONObject southwestObj = jsonObject.getJSONObject("southwest");
            northEast = new LatLng(northeastObj.getDouble("lat"), northeastObj.getDouble("lng"));
            southWest = new LatLng(southwestObj.getDouble("lat"), southwestObj.getDouble("lng"));
        }

        private LatLng northEast;
        private LatLng southWest;
    }
}
