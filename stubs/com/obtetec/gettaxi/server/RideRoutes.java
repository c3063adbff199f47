// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the ride once a
// car is assigned, from State.rides: lamp colour, route, share, rating and blacklist.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;
import com.obtetec.gettaxi.server.State.Ride;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lamp colour (GetLampColor), the car's route (GetDirection, HERE form),
 * texts to the driver (DriverMsg, HurryCar), the on-board answer (WorkIdOnCarStateUp, OnCarToDriver),
 * joining a shared ride (ShareWidJoin), the driven path (GetPath), rating (DoComment2), the
 * review prompt (GetScorePermit), the driver blacklist (SetBlackListDriver), the route on board
 * (GetTMCRoute), the ride's fixed fare and its route (GetPreFareInfo, GetPreFareDirection) and new
 * stops on board with their fare (UpdatePoint).
 */
final class RideRoutes {

    /** Average city speed of the stand-in's routes, in metres per second (about 30 km/h). */
    private static final double SPEED = 8.3;

    private final State state;
    /** Earlier fixed fares of rides whose stops changed on board (fareid to work id): their route is the ride's. */
    private final Map<String, String> replacedFares = new HashMap<>();

    RideRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        try {
            // the share link the login hands out (DispatchSettings.shareUrl); "wid" becomes the work id
            state.loginConfig.put("safe_ride_url", "https://www.ridehub.example/trip/share?id=wid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("/ccapp/cgi/get.do/widLampColorGet", this::lampColor);
        server.on("/routing/7.2/calculateroute.json", this::route);
        server.on("/paygw.20141020/act.do/driver_msg", this::driverMessage);
        server.on("/ccapp/cgi/get.do/widMsg2Drv", this::driverMessage);
        server.on("/ccapp/cgi/get.do/widOnCarStateUp", this::onCarAnswer);
        server.on("/ccapp/cgi/get.do/onCarToDriver", this::onCarToDriver);
        server.on("/ccapp/cgi/get.do/shareWidJoin", this::join);
        server.redir("sp_trk_get_mid_gpsxy_bywid_s", this::path);
        server.on("/ccapp/cgi/get.do/comment2", this::comment);
        server.on("/api/v1.0/getscorepermit", this::scorePermit);
        server.on("/ccapp/cgi/get.do/setBlackListDriver", this::blackList);
        server.on("/route/v1/driving/", this::drivingRoute);
        server.on("/api/v3.0/fixfare/getfareinfo", this::fareInfo);
        server.on("/estfare/cgi/get.do/getFareInfo", this::fareRoute);
        server.on("/ccapp/cgi/get.do/updWidExtraPointsFixfare", this::newStops);
    }

    /** JSON work_id: the colour the ride's driver lights, "" when none. */
    private Object lampColor(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR").put("color", "");
        return new JSONObject().put("status", "OK").put("color", ride.lampColor);
    }

    /**
     * Query waypoint0, waypoint1 ... ("geo!lat,lng"): a route through them in straight legs, its
     * length in metres and its duration at city speed.
     */
    private Object route(Request request) throws Exception {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; request.params.containsKey("waypoint" + i); i++) {
            String[] latLng = request.param("waypoint" + i).replace("geo!", "").split(",");
            points.add(new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
        }
        double length = 0;
        JSONArray shape = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) length += distance(points.get(i - 1), points.get(i));
            shape.put(String.format(Locale.US, "%.6f,%.6f", points.get(i)[0], points.get(i)[1]));
        }
        JSONObject section = new JSONObject().put("shape", shape);
        JSONObject route = new JSONObject().put("distance", (int) length).put("duration", (int) (length / SPEED))
                .put("route_api_response", new JSONObject().put("routes",
                        new JSONArray().put(new JSONObject().put("sections", new JSONArray().put(section)))));
        return new JSONObject().put("response", new JSONObject().put("route", new JSONArray().put(route)));
    }

    /** json work_id, msg: a text for the ride's driver. */
    private Object driverMessage(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || ride.car == null) return new JSONObject().put("status", "ERR");
        ride.toDriver.add(in.optString("msg"));
        return new JSONObject().put("status", "OK");
    }

    /** json work_id, state: the passenger's answer to the on-board question (oncar_cfm / oncar_fail). */
    private Object onCarAnswer(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR");
        ride.onCarAnswer = in.optString("state");
        return new JSONObject().put("status", "OK");
    }

    /** json work_id: the driver's terminal learns the passenger confirmed; only for a ride on board. */
    private Object onCarToDriver(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null || ride.state != 5) return new JSONObject().put("status", "ERR");
        ride.driverToldOnCar = true;
        return new JSONObject().put("status", "OK");
    }

    /** JSON phone, work_id: the phone follows the ride read-only (its work list shows it). */
    private Object join(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        String phone = in.optString("phone");
        if (ride == null || ride.closed || phone.isEmpty()) return new JSONObject().put("status", "ERR").put("msg", "行程已結束");
        if (!ride.phone.equals(phone)) ride.sharedWith.add(phone);
        return new JSONObject().put("status", "OK");
    }

    /** Redir json dphwid: the ride's track as [lng, lat] pairs (its stops, in order). */
    private Object path(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("dphwid"));
        if (ride == null) return new JSONObject().put("status", "ERR");
        JSONArray track = new JSONArray();
        for (int i = 0; i < ride.points.length(); i++) {
            JSONObject p = ride.points.getJSONObject(i);
            track.put(new JSONArray().put(p.getDouble("gpsx")).put(p.getDouble("gpsy")));
        }
        return new JSONObject().put("status", "OK")
                .put("pkt_json", new JSONArray().put(new JSONObject().put("rt_gpslist", track)));
    }

    /**
     * json work_id, rate, rate_car (1 to 5), comment, cmplt_type: kept as the ride's rating, once,
     * for a ride that has ended; the rated ride leaves the work list.
     */
    private Object comment(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        int rate = in.optInt("rate");
        if (ride == null || ride.state != 6 && ride.state != -1) return new JSONObject().put("status", "ERR").put("msg", "行程尚未結束");
        if (rate < 1 || rate > 5) return new JSONObject().put("status", "ERR").put("msg", "請先評分");
        if (ride.rating == null) ride.rating = in;
        ride.closed = true;
        return new JSONObject().put("status", "OK");
    }

    /** JSON Rating: a five-star rider is asked for the store's in-app review; others are not asked. */
    private Object scorePermit(Request request) throws Exception {
        return new JSONObject().put("showInApp", request.json().optInt("Rating") == 5).put("showStore", false)
                .put("surveyUrl", "");
    }

    /** json phone, driver (car id), mode "1" block / "0" unblock. */
    private Object blackList(Request request) throws Exception {
        JSONObject in = request.json();
        Member m = state.members.get(in.optString("phone"));
        if (m == null || in.optString("driver").isEmpty()) return new JSONObject().put("status", "ERR");
        if ("1".equals(in.optString("mode"))) {
            m.blockedDrivers.add(in.optString("driver"));
        } else {
            m.blockedDrivers.remove(in.optString("driver"));
        }
        return new JSONObject().put("status", "OK");
    }

    /** Path "lng,lat;lng,lat...": a route through the points in straight legs (OSRM form: routes[0]). */
    private Object drivingRoute(Request request) throws Exception {
        JSONArray line = new JSONArray();
        double length = 0;
        double[] last = null;
        for (String point : URLDecoder.decode(request.path.substring("/route/v1/driving/".length()), "UTF-8").split(";")) {
            String[] lngLat = point.split(",");
            double[] p = {Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])};
            if (last != null) length += distance(last, p);
            line.put(new JSONArray().put(p[1]).put(p[0]));
            last = p;
        }
        JSONObject route = new JSONObject().put("distance", (int) length).put("duration", (int) (length / SPEED))
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", line));
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route));
    }

    /** The ride whose fixed fare (extra_json.fixFare of its detail, else of its dispatch) has this fareid. */
    private Ride rideOfFare(String fareId) {
        if (replacedFares.containsKey(fareId)) return state.rides.get(replacedFares.get(fareId));
        for (Ride ride : state.rides.values()) {
            if (fareId.equals(fixFare(ride).optString("fareid"))) return ride;
        }
        return null;
    }

    private static JSONObject fixFare(Ride ride) {
        JSONObject extra = ride.detail.optJSONObject("extra_json");
        JSONObject fixFare = extra == null ? ride.dispatchedFare() : extra.optJSONObject("fixFare");
        return fixFare == null ? new JSONObject() : fixFare;
    }

    /** The ride's stops as a HERE route: distance, duration and route_api_response.response.route[0].shape. */
    private JSONObject hereRoute(Ride ride) throws Exception {
        JSONArray shape = new JSONArray();
        double length = 0;
        for (int i = 0; i < ride.points.length(); i++) {
            JSONObject p = ride.points.getJSONObject(i);
            if (i > 0) {
                JSONObject a = ride.points.getJSONObject(i - 1);
                length += distance(new double[]{a.getDouble("gpsy"), a.getDouble("gpsx")}, new double[]{p.getDouble("gpsy"), p.getDouble("gpsx")});
            }
            shape.put(String.format(Locale.US, "%.6f,%.6f", p.getDouble("gpsy"), p.getDouble("gpsx")));
        }
        return new JSONObject().put("route_api", "here").put("distance", (int) length).put("duration", (int) (length / SPEED))
                .put("route_api_response", new JSONObject().put("response", new JSONObject()
                        .put("route", new JSONArray().put(new JSONObject().put("shape", shape)))));
    }

    /**
     * JSON fareid: the quote of the ride's fixed fare as it was asked ("request": route_api, car_class,
     * discount_mode, return_trip, need_time) and answered ("response": fare, old_fare ... with its route).
     */
    private Object fareInfo(Request request) throws Exception {
        Ride ride = rideOfFare(request.json().optString("fareid"));
        if (ride == null) return new JSONObject().put("status", "ERR").put("msg", "查無此報價");
        JSONObject fare = fixFare(ride);
        JSONObject asked = new JSONObject().put("route_api", "here").put("car_class", fare.optString("car_class", "normal"))
                .put("discount_mode", fare.optString("discount_mode", "")).put("return_trip", fare.optString("return_trip", "false"))
                .put("need_time", fare.optString("need_time", ""));
        JSONObject route = hereRoute(ride);
        JSONObject answer = new JSONObject().put("distance", route.get("distance")).put("duration", route.get("duration"))
                .put("route_api_response", new JSONObject().put("response", new JSONObject().put("route", new JSONArray().put(route))))
                .put("fare_msg", "固定價 $" + fare.optInt("fare")).put("drv_income", fare.optString("fare")).put("drv_fare", fare.optString("fare"));
        for (String key : new String[]{"discount_flag", "drv_enter_max", "drv_msg", "fare_lock", "fare_check",
                "dynamic_flag_flag", "dynamic_flag", "dispatch_cond_flag", "dispatch_cond"}) {
            answer.put(key, "");
        }
        for (Iterator<String> keys = fare.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("distance") && !key.equals("duration")) answer.put(key, fare.get(key));
        }
        answer.put("route_api", "here").put("toll_fare", fare.optInt("toll_fare")).put("old_fare", fare.optInt("old_fare", fare.optInt("fare")));
        return new JSONObject().put("status", "OK").put("request", asked).put("response", answer);
    }

    /** Query json fareid: the route of the ride the fixed fare was quoted for, HERE form. */
    private Object fareRoute(Request request) throws Exception {
        Ride ride = rideOfFare(request.json().optString("fareid"));
        if (ride == null) return new JSONObject().put("status", "ERR");
        return hereRoute(ride);
    }

    /**
     * json work_id, points, fixFare: the ride goes on to new stops at the agreed fixed fare (a new
     * quote, with its fareid; else the fare stays); only for a ride with a car that has not ended (states 2 to 5).
     * The change time goes to the detail's extra_json.mid_udt.
     */
    private Object newStops(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || ride.state < 2 || ride.state > 5) return new JSONObject().put("status", "ERR").put("msg", "行程已結束");
        JSONArray points = in.optJSONArray("points");
        if (points == null || points.length() < 2) return new JSONObject().put("status", "ERR").put("msg", "地址有誤");
        while (ride.points.length() > 0) ride.points.remove(0);
        for (int i = 0; i < points.length(); i++) ride.points.put(points.get(i));
        JSONObject extra = ride.detail.optJSONObject("extra_json");
        if (extra == null) ride.detail.put("extra_json", extra = new JSONObject().putOpt("fixFare", ride.dispatchedFare()));
        // the stops' change time: widStateGet reports it, and the app fetches the detail again
        extra.put("points", ride.points).put("mid_udt", State.time(System.currentTimeMillis()));
        if (in.optJSONObject("fixFare") != null && !in.getJSONObject("fixFare").optString("fareid").isEmpty()) {
            replacedFares.put(fixFare(ride).optString("fareid"), ride.workId);
            extra.put("fixFare", in.getJSONObject("fixFare"));
        }
        return new JSONObject().put("status", "OK");
    }

    /** Great-circle distance in metres between {lat, lng} points. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
