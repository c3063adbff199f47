/*
 * Holds one driving route: total distance and duration, a bounding box, turn points and the path
 * as a list of coordinates. It is built by one of four static factories, and each factory reads a
 * different JSON response layout. The Google factory fills bounds, turn points and a route decoded
 * from an encoded polyline string. The Here factories split "lat,lng" shape strings, and the TMC
 * factory reads [lng, lat] pairs and also widens the four static extreme points through
 * checkNorth. Because LatLng and the lists are transient, writeObject and readObject carry the
 * bounds and route as raw doubles in a fixed order; point and routeList are not written.
 */
package com.obtetec.gettaxi.bean;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路線資訊 Bean
 */
public class DirectionBean implements Serializable {
    private int distance; // 總距離, 單位: 公尺
    private int duration; // 總時間, 單位: 秒

    // Map Bound
    public transient LatLng northeastLatLng;
    public transient LatLng southwestLatLng;

    // 南北東西的四個點
    public static LatLng northLatLng;
    /**
     * These four are static, so every DirectionBean shares them; within this class only checkNorth
     * assigns them, and each stays null until the first point is passed in.
     */
    public static LatLng southLatLng;
    public static LatLng eastLatLng;
    public static LatLng westLatLng;

    // Polyline: 路線點集合
    public transient ArrayList<LatLng> route;

    // 拐點: 開始點, 終點及經由點(中間拐彎點)
    public transient ArrayList<LatLng> point;

    // Polyline: 路線切割成多段
    public transient ArrayList<ArrayList<LatLng>> routeList;

    /**
     * 由 Google API 的原始數據建立
     */
    public static DirectionBean initByGoogleApi(JSONObject json) throws JSONException {
        // Expects one Google route object: bounds, legs and overview_polyline must all exist, or
        // getJSONObject/getJSONArray throws JSONException.
        DirectionBean mBean = new DirectionBean();

        JSONObject bound = json.getJSONObject("bounds");
        JSONObject northeast = bound.getJSONObject("northeast");
        double northeastLat = northeast.getDouble("lat");
        double northeastLng = northeast.getDouble("lng");
        mBean.northeastLatLng = new LatLng(northeastLat, northeastLng);

        JSONObject southwest = bound.getJSONObject("southwest");
        double southwestLat = southwest.getDouble("lat");
        double southwestLng = southwest.getDouble("lng");
        mBean.southwestLatLng = new LatLng(southwestLat, southwestLng);

        // 總距離和總時間
        JSONArray legsArray = json.getJSONArray("legs");

        // 段落數 + 1，用來設置start_location、經由點和end_location。
        mBean.point = new ArrayList<>(legsArray.length() + 1);

        mBean.distance = 0;
        mBean.duration = 0;

        // Sums distance and duration over all legs; legs of 1200 m/180 s and 800 m/120 s give 2000
        // m and 300 s. Leg 0 adds its start and every leg adds its end, so n legs give n+1 points:
        // start, each waypoint, then destination.
        for (int i = 0; i < legsArray.length(); i++) {
            JSONObject leg = legsArray.getJSONObject(i);
            JSONObject distanceObject = leg.getJSONObject("distance");
            mBean.distance += distanceObject.getInt("value");

            JSONObject durationObject = leg.getJSONObject("duration");
            mBean.duration += durationObject.getInt("value");

            if (i == 0) {
                JSONObject startLoc = leg.getJSONObject("start_location");
                double startLat = startLoc.getDouble("lat");
                double startLng = startLoc.getDouble("lng");
                mBean.point.add(new LatLng(startLat, startLng));
            }
            JSONObject endLoc = leg.getJSONObject("end_location");
            double endLat = endLoc.getDouble("lat");
            double endLng = endLoc.getDouble("lng");
            mBean.point.add(new LatLng(endLat, endLng));
        }

        JSONObject overviewPolylineObject = json.getJSONObject("overview_polyline");
        // Only the overview polyline is decoded; routeList is left null by this factory.
        mBean.route = decodePoly(overviewPolylineObject.getString("points"));

        return mBean;
    }


    /**
     *  由 Here Api 的原始資料建立
     *  {
     *      "route_api_response": {
     *          "response": {
     *              "route": [
     *              {
     *                  "shape": ["22.674867,120.305496"]
     *              }
     *              ]
     *          }
     *      }
     *  }
     */
    public static DirectionBean initByHereApi(JSONObject json) throws JSONException {
        // Distance and duration come from top-level keys, not from the nested route response.
        DirectionBean mBean = new DirectionBean();

        mBean.distance = json.getInt("distance");
        mBean.duration = json.getInt("duration");

        JSONArray sectionsArray;
        
        // Layout with routes[0].sections: the shape points of every section are appended in order
        // to one route list.
        if (json.getJSONObject("route_api_response").optJSONArray("routes") != null) {
            sectionsArray = json.getJSONObject("route_api_response").optJSONArray("routes")
                    .optJSONObject(0).optJSONArray("sections");

            if (sectionsArray != null) {
                mBean.route = new ArrayList<>();

                for (int i = 0; i < sectionsArray.length(); i++) {
                    JSONArray shapeArray = sectionsArray.optJSONObject(i).optJSONArray("shape");

                    if (shapeArray != null && shapeArray.length() > 0) {
                        for (int j = 0; j < shapeArray.length(); j++) {
                            // String[] => [0]:緯度, [1]:經度
                            String[] latLngString = shapeArray.getString(j).split(",");
                            // For example, "22.674867,120.305496" becomes latitude 22.674867,
                            // longitude 120.305496; text that is not a number makes parseDouble
                            // throw NumberFormatException.
                            LatLng latLng = new LatLng(Double.parseDouble(latLngString[0]), Double.parseDouble(latLngString[1]));
                            mBean.route.add(latLng);
                        }
                    }
                }
            }
        }else {
            // Layout with response.route[0].shape, as in the sample above; if no shape array
            // exists, route stays null.
            JSONArray routeJson = json.getJSONObject("route_api_response").optJSONObject("response")
                    .getJSONArray("route");

            JSONArray shapeArray = routeJson.optJSONObject(0).optJSONArray("shape");

            if(shapeArray != null){
                mBean.route = new ArrayList<>();
                if(shapeArray != null && shapeArray.length() > 0){
                    for (int j = 0; j < shapeArray.length(); j++) {
                        // String[] => [0]:緯度, [1]:經度
                        String[] latLngString = shapeArray.getString(j).split(",");
                        LatLng latLng = new LatLng(Double.parseDouble(latLngString[0]), Double.parseDouble(latLngString[1]));
                        mBean.route.add(latLng);
                    }
                }
            }
        }

        return mBean;
    }

    public static DirectionBean initByTMCApi(JSONObject json) throws JSONException {
        // geometry.coordinates holds [lng, lat] pairs, longitude first, so index 1 is read as
        // latitude and index 0 as longitude.
        DirectionBean mBean = new DirectionBean();

        mBean.distance = json.getInt("distance");
        mBean.duration = json.getInt("duration");

        JSONArray coordinates = json.optJSONObject("geometry").optJSONArray("coordinates");

        mBean.route = new ArrayList<>(coordinates.length());

        for(int i=0; i<coordinates.length(); i++){
            double lat = coordinates.optJSONArray(i).optDouble(1);
            double lng = coordinates.optJSONArray(i).optDouble(0);

            LatLng latLng = new LatLng(lat, lng);

            mBean.route.add(latLng);
            // Each point also goes through checkNorth, so the shared static extremes cover this
            // route plus any points seen earlier.
            checkNorth(latLng);
        }

        return mBean;
    }


    public static DirectionBean initByHereApiForPreFare(JSONObject json) throws JSONException {
        // Reads travelSummary.length as distance and the same "lat,lng" shape strings as
        // initByHereApi.
        DirectionBean mBean = new DirectionBean();

        JSONObject summary = json.getJSONObject("travelSummary");
        mBean.distance = summary.getInt("length");
        mBean.duration = summary.getInt("duration");

        JSONArray coordinates = json.getJSONArray("shape");
        mBean.route = new ArrayList<>();

        for(int i=0; i<coordinates.length(); i++) {
            String latLngStr[] = coordinates.getString(i).split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLngStr[0]), Double.parseDouble(latLngStr[1]));
            mBean.route.add(latLng);
        }

        // The shape array is parsed a second time into routeList's single segment, which has the
        // same points as route.
        mBean.routeList = new ArrayList<>(1);
        JSONArray routeArray = json.getJSONArray("shape");
        ArrayList<LatLng> routeList = new ArrayList<>(routeArray.length());

        for (int i = 0; i < routeArray.length(); i++) {
            // String[] => [0]:緯度, [1]:經度
            String[] latLngString = routeArray.getString(i).split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLngString[0]), Double.parseDouble(latLngString[1]));
            routeList.add(latLng);
        }

        mBean.routeList.add(routeList);

        return mBean;
    }



    /**
     * Google encoded polyline 解碼
     */
    public static ArrayList<LatLng> decodePoly(String encoded) {
        // Each coordinate is a variable-length value in 5-bit groups, with 63 added to each
        // character; a group with bit 0x20 set means another group follows. The string must hold
        // whole lat/lng pairs, or charAt throws StringIndexOutOfBoundsException.
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int shift = 0;
            int result = 0;
            int b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit marks a negative value: result 3 gives ~1 = -2, and result 2 gives 1.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            // The values are deltas, so lat and lng add up from the previous point.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += dlng;
            // The sums are in units of 1e-5 degree, so 2267486 becomes 22.67486.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(p);
        }
        return poly;
    }

    public int getDistance() {
        return distance;
    }

    public int getDistanceInKm() {
        // Rounds up: 1001 m gives 2 km, 1000 m gives 1, and 0 gives 0.
        return (int) Math.ceil(distance / 1000.0);
    }

    public int getDuration() {
        return duration;
    }

    public int getDurationInMin() {
        // Rounds up: 61 s gives 2 minutes, 60 s gives 1.
        return (int) Math.ceil(duration / 60.0);
    }

    public LatLng getNortheastLatLng() {
        return northeastLatLng;
    }

    public LatLng getSouthwestLatLng() {
        return southwestLatLng;
    }

    public LatLng getStartLocation() {
        // Only initByGoogleApi fills point; beans from the other factories have point null here.
        return point.get(0);
    }

    public LatLng getEndLocation() {
        return point.get(point.size() - 1);
    }

    public LatLng getNorthLatLng() {
        // Returns the shared static extreme, which reflects every point passed to checkNorth, not
        // only this bean's route.
        return northLatLng;
    }

    public LatLng getSouthLatLng() {
        return southLatLng;
    }

    public LatLng getEastLatLng() {
        return eastLatLng;
    }

    public LatLng getWestLatLng() {
        return westLatLng;
    }

    public ArrayList<LatLng> getRoute() {
        return route;
    }

    public ArrayList<LatLng> getPoint() {
        return point;
    }

    public ArrayList<ArrayList<LatLng>> getRouteList() {
        return routeList;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order must match readObject exactly: default fields (distance, duration), then
        // northeast lat and lng, southwest lat and lng, the route size, and each point's pair. A
        // null is written as 0,0. route must not be null, since its size is written without a
        // check.
        out.defaultWriteObject();

        if (northeastLatLng != null) {
            out.writeDouble(northeastLatLng.latitude);
            out.writeDouble(northeastLatLng.longitude);
        } else {
            out.writeDouble(0f);
            out.writeDouble(0f);
        }

        if (southwestLatLng != null) {
            out.writeDouble(southwestLatLng.latitude);
            out.writeDouble(southwestLatLng.longitude);
        } else {
            out.writeDouble(0f);
            out.writeDouble(0f);
        }

        out.writeInt(route.size());

        for (LatLng latLng : route) {
            if (latLng != null) {
                out.writeDouble(latLng.latitude);
                out.writeDouble(latLng.longitude);
            } else {
                out.writeDouble(0f);
                out.writeDouble(0f);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads in the same order that writeObject wrote.
        in.defaultReadObject();

        double northeastLat = in.readDouble();
        double northeastLng = in.readDouble();

        // Zero is the placeholder writeObject uses for null, so a pair with either part equal to
        // zero leaves the bound null.
        if (northeastLat != 0f && northeastLng != 0f) {
            northeastLatLng = new LatLng(northeastLat, northeastLng);
        }

        double southwestLat = in.readDouble();
        double southwestLng = in.readDouble();

        if (southwestLat != 0f && southwestLng != 0f) {
            southwestLatLng = new LatLng(southwestLat, southwestLng);
        }

        int size = in.readInt();
        route = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            double lat = in.readDouble();
            double lng = in.readDouble();

            // A pair with either part zero is not added, so route can end up shorter than size.
            if (lat != 0f && lng != 0f) {
                route.add(new LatLng(lat, lng));
            }
        }
    }



    public static void checkNorth(LatLng mLatLng){
        // Keeps the highest latitude as north, the lowest as south, the largest longitude as east
        // and the smallest as west. Ties keep the earlier point, and the first call sets all four
        // to the same point.
        if(northLatLng == null || (northLatLng != null && mLatLng.latitude > northLatLng.latitude)){
            northLatLng = mLatLng;
        }

        if(southLatLng == null || (southLatLng != null && southLatLng.latitude > mLatLng.latitude)){
            southLatLng = mLatLng;
        }

        if(eastLatLng == null || (eastLatLng != null && eastLatLng.longitude < mLatLng.longitude)){
            eastLatLng = mLatLng;
        }

        if(westLatLng == null || (westLatLng != null && westLatLng.longitude > mLatLng.longitude)){
            westLatLng = mLatLng;
        }
    }
}
