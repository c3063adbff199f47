// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): calling a taxi
// now, the fare quotes before it, the waiting screen's banners and cancelling the search
// or the car on its way.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatch (DoDispatch, dispatchV3), cancel (WorkIdCancel, widCancel), the meter estimate
 * (GetEstimateFare) and fixed price (GetPreFare) computed from the straight-line distance of the
 * waypoints, the in-dispatch banners (GetDispatchBanner) and the customer type (GetCustomInfo).
 */
final class CallCarRoutes {

    /** Taipei meter: 85 for the first 1250 m, then 5 for every further 200 m. */
    private static final int FLAG_FALL = 85, FLAG_METERS = 1250, STEP_FARE = 5, STEP_METERS = 200;
    /** Roads are about this much longer than the straight line; cars make about 25 km/h in town. */
    private static final double ROAD_FACTOR = 1.3, METERS_PER_SECOND = 25000 / 3600.0;

    private final State state;

    CallCarRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ccapp/cgi/get.do/dispatchV3", this::dispatch);
        server.on("/ccapp/cgi/get.do/widCancel", this::cancel);
        server.on("/api/v6.0/estfare/getestfare", this::estimate);
        server.on("/api/v6.0/fixfare/getfixfare", this::fixedFare);
        server.on("/vehicleout/queryvehicleout1",
                r -> new JSONObject().put("banner", state.content.getJSONArray("dispatch_banners")));
        server.on("/ReferDef/CustInfo.ashx", this::customInfo);
    }

    /**
     * json dispatch (phone, lati, long, carnum, redo_tel_cfm ...), extra_json.points: new rides in
     * state 0 for a member, their ids in work_id (and wid_list for several cars). ERR for an
     * unknown phone or no pickup; DUAL_WID while the phone has a ride not yet on board, unless the
     * phone was confirmed again for one more car (redo_tel_cfm 1).
     */
    private Object dispatch(Request request) throws Exception {
        JSONObject in = request.json();
        JSONObject dispatch = in.optJSONObject("dispatch");
        if (dispatch == null || !state.members.containsKey(dispatch.optString("phone"))) {
            return new JSONObject().put("status", "ERR").put("msg", "查無會員資料，請重新登入。");
        }
        String phone = dispatch.optString("phone");
        if (dispatch.optString("lati").isEmpty() || dispatch.optString("long").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "上車地點有誤，請重新選擇。");
        }
        if (!"1".equals(dispatch.optString("redo_tel_cfm"))) {
            for (Ride ride : state.rides.values()) {
                if (ride.phone.equals(phone) && !ride.closed && running(ride)) {
                    return new JSONObject().put("status", "DUAL_WID").put("msg", "您已有一筆叫車進行中，請勿重複叫車。");
                }
            }
        }
        JSONArray points = in.optJSONObject("extra_json") == null ? null : in.optJSONObject("extra_json").optJSONArray("points");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < Math.max(1, dispatch.optInt("carnum", 1)); i++) {
            Ride ride = state.addRide(phone, 0);
            ride.request = in;
            for (int p = 0; points != null && p < points.length(); p++) ride.points.put(points.get(p));
            ids.put(ride.workId);
        }
        JSONObject out = new JSONObject().put("status", "OK").put("work_id", ids.getString(0));
        return ids.length() > 1 ? out.put("wid_list", ids) : out;
    }

    /** Searching (0), or a car on its way (2), arrived (3) or overdue (4). */
    private static boolean running(Ride ride) {
        return ride.state == 0 || (ride.state >= 2 && ride.state <= 4);
    }

    /** json work_id: a ride still searching or waiting for its car is cancelled (state 9, no longer listed). */
    private Object cancel(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null || !running(ride)) {
            return new JSONObject().put("status", "ERR").put("msg", "此趟無法取消");
        }
        ride.state = 9;
        ride.closed = true;
        return new JSONObject().put("status", "OK");
    }

    /**
     * JSON body waypoints (lat, lng): a meter estimate for the dynamic flag of every condition the
     * login hands out, and the route (answered as a Google route).
     */
    private Object estimate(Request request) throws Exception {
        JSONArray waypoints = request.json().getJSONArray("waypoints");
        int meters = meters(waypoints);
        int fare = meterFare(meters);
        JSONArray fares = new JSONArray();
        for (String flag : dynamicFlags()) {
            fares.put(new JSONObject().put("dynamic_flag", flag).put("min_fare", fare).put("max_fare", fare + 20)
                    .put("fare_msg", String.format(Locale.TAIWAN, "預估車資 $%d~$%d", fare, fare + 20)));
        }
        return new JSONObject().put("fare_info", fares).put("route_api", "google")
                .put("route_api_response", new JSONObject().put("routes", new JSONArray().put(route(waypoints))));
    }

    /**
     * JSON body waypoints, dynamic_flag, dispatch_cond, route_api: the fixed price, the meter fare
     * for the route rounded up to 10, in the route shape asked for (google or here).
     */
    private Object fixedFare(Request request) throws Exception {
        JSONObject in = request.json();
        JSONArray waypoints = in.getJSONArray("waypoints");
        int meters = meters(waypoints);
        int fare = (meterFare(meters) + 9) / 10 * 10;
        JSONObject route = route(waypoints);
        JSONObject routeResponse = "google".equals(in.optString("route_api"))
                ? new JSONObject().put("routes", new JSONArray().put(route))
                : new JSONObject().put("response", new JSONObject().put("route", new JSONArray().put(hereRoute(waypoints, meters))));
        return new JSONObject().put("route_api", in.optString("route_api", "here")).put("route_api_response", routeResponse)
                .put("fareid", "F" + Long.toString(System.nanoTime(), 36)).put("distance", meters)
                .put("duration", (int) (meters / METERS_PER_SECOND)).put("toll_fare", 0)
                .put("fare_msg", String.format(Locale.TAIWAN, "固定價 $%d", fare)).put("discount_flag", "")
                .put("old_fare", fare).put("fare", fare).put("drv_enter_max", "").put("drv_income", String.valueOf(fare))
                .put("drv_msg", "").put("drv_fare", String.valueOf(fare)).put("fare_lock", in.optString("fare_lock"))
                .put("fare_check", in.optString("fare_check")).put("dynamic_flag_flag", "")
                .put("dynamic_flag", in.optString("dynamic_flag")).put("dispatch_cond_flag", "")
                .put("dispatch_cond", in.optString("dispatch_cond"));
    }

    /** json memid: the member's customer type (a "shop" may have customer service place its calls). */
    private Object customInfo(Request request) throws Exception {
        Member member = state.members.get(request.json().optString("memid"));
        JSONObject out = new JSONObject().put("status_code", 100);
        if (member == null || member.custType.isEmpty()) return out.put("CustType", false);
        return out.put("CustType", true).put("typeList", new JSONArray().put(new JSONObject().put("custType", member.custType)));
    }

    /** The dynamic flags of the conditions in the login's business list. */
    private Set<String> dynamicFlags() {
        Set<String> flags = new LinkedHashSet<>();
        JSONArray business = state.loginConfig.optJSONArray("business");
        for (int b = 0; business != null && b < business.length(); b++) {
            JSONArray conditions = business.optJSONObject(b).optJSONArray("conditions");
            for (int c = 0; conditions != null && c < conditions.length(); c++) {
                flags.add(conditions.optJSONObject(c).optString("dynamic_flag"));
            }
        }
        return flags;
    }

    private static int meterFare(int meters) {
        return FLAG_FALL + Math.max(0, (meters - FLAG_METERS + STEP_METERS - 1) / STEP_METERS) * STEP_FARE;
    }

    /** Road meters along the waypoints (lat, lng as numbers or text). */
    private static int meters(JSONArray waypoints) {
        double sum = 0;
        for (int i = 1; i < waypoints.length(); i++) {
            JSONObject a = waypoints.optJSONObject(i - 1), b = waypoints.optJSONObject(i);
            sum += distance(a.optDouble("lat"), a.optDouble("lng"), b.optDouble("lat"), b.optDouble("lng"));
        }
        return (int) Math.round(sum * ROAD_FACTOR);
    }

    /** Great-circle distance in meters. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    /** A Google directions route through the waypoints: bounds, one leg per hop, the polyline. */
    private static JSONObject route(JSONArray waypoints) throws Exception {
        double north = -90, south = 90, east = -180, west = 180;
        JSONArray legs = new JSONArray();
        StringBuilder polyline = new StringBuilder();
        int lastLat = 0, lastLng = 0;
        for (int i = 0; i < waypoints.length(); i++) {
            JSONObject p = waypoints.getJSONObject(i);
            double lat = p.optDouble("lat"), lng = p.optDouble("lng");
            north = Math.max(north, lat);
            south = Math.min(south, lat);
            east = Math.max(east, lng);
            west = Math.min(west, lng);
            int e5Lat = (int) Math.round(lat * 1e5), e5Lng = (int) Math.round(lng * 1e5);
            encode(e5Lat - lastLat, polyline);
            encode(e5Lng - lastLng, polyline);
            lastLat = e5Lat;
            lastLng = e5Lng;
            if (i > 0) {
                JSONObject a = waypoints.getJSONObject(i - 1);
                int legMeters = (int) Math.round(distance(a.optDouble("lat"), a.optDouble("lng"), lat, lng) * ROAD_FACTOR);
                legs.put(new JSONObject().put("distance", new JSONObject().put("value", legMeters))
                        .put("duration", new JSONObject().put("value", (int) (legMeters / METERS_PER_SECOND)))
                        .put("start_location", latLng(a.optDouble("lat"), a.optDouble("lng")))
                        .put("end_location", latLng(lat, lng)));
            }
        }
        return new JSONObject().put("bounds", new JSONObject().put("northeast", latLng(north, east)).put("southwest", latLng(south, west)))
                .put("legs", legs).put("overview_polyline", new JSONObject().put("points", polyline.toString()));
    }

    /** A HERE route: distance, duration and the shape as "lat,lng" texts. */
    private static JSONObject hereRoute(JSONArray waypoints, int meters) throws Exception {
        JSONArray shape = new JSONArray();
        for (int i = 0; i < waypoints.length(); i++) {
            shape.put(waypoints.getJSONObject(i).optDouble("lat") + "," + waypoints.getJSONObject(i).optDouble("lng"));
        }
        return new JSONObject().put("distance", meters).put("duration", (int) (meters / METERS_PER_SECOND))
                .put("route_api_response", new JSONObject().put("response", new JSONObject()
                        .put("route", new JSONArray().put(new JSONObject().put("shape", shape)))));
    }

    private static JSONObject latLng(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    /** One value of Google's encoded polyline format. */
    private static void encode(int value, StringBuilder out) {
        int v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
