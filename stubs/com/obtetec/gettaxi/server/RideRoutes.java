// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the ride once a
// car is assigned, from State.rides: lamp colour, route, cancel, share, rating and blacklist.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lamp colour (GetLampColor), the car's route (GetDirection, HERE form), cancel (WorkIdCancel),
 * texts to the driver (DriverMsg), the on-board answer (WorkIdOnCarStateUp, OnCarToDriver),
 * joining a shared ride (ShareWidJoin), the driven path (GetPath), rating (DoComment2), the
 * review prompt (GetScorePermit) and the driver blacklist (SetBlackListDriver).
 */
final class RideRoutes {

    /** Average city speed of the stand-in's routes, in metres per second (about 30 km/h). */
    private static final double SPEED = 8.3;

    private final State state;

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
        server.on("/ccapp/cgi/get.do/widCancel", this::cancel);
        server.on("/paygw.20141020/act.do/driver_msg", this::driverMessage);
        server.on("/ccapp/cgi/get.do/widOnCarStateUp", this::onCarAnswer);
        server.on("/ccapp/cgi/get.do/onCarToDriver", this::onCarToDriver);
        server.on("/ccapp/cgi/get.do/shareWidJoin", this::join);
        server.redir("sp_trk_get_mid_gpsxy_bywid_s", this::path);
        server.on("/ccapp/cgi/get.do/comment2", this::comment);
        server.on("/api/v1.0/getscorepermit", this::scorePermit);
        server.on("/ccapp/cgi/get.do/setBlackListDriver", this::blackList);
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

    /** json work_id: the passenger cancels (state 9) while no one is on board yet. */
    private Object cancel(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR").put("msg", "查無此趟");
        if (ride.state >= 5 && ride.state != 7) return new JSONObject().put("status", "ERR").put("msg", "已上車，無法取消");
        ride.state = 9;
        return new JSONObject().put("status", "OK");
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

    /** Great-circle distance in metres between {lat, lng} points. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
