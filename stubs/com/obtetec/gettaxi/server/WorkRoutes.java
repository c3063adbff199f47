// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the member's
// works (rides), their state and detail, from State.rides.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work list (GetWorkIdList), work state (GetWorkIdState) and work detail (GetWorkIdDetail).
 */
final class WorkRoutes {

    private final State state;

    WorkRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ccapp/cgi/get.do/widListGetV1", this::list);
        server.on("/ccapp/cgi/get.do/widStateGet", this::state);
        server.on("/ccapp/cgi/get.do/widDetailGet", this::detail);
    }

    /** json phone: the phone's rides not closed, and those shared with it read-only, as work_id, state, readonly. */
    private Object list(Request request) throws Exception {
        String phone = request.json().optString("phone");
        JSONArray dispatches = new JSONArray();
        for (Ride ride : state.rides.values()) {
            boolean own = ride.phone.equals(phone);
            if ((own || ride.sharedWith.contains(phone)) && !ride.closed) {
                dispatches.put(new JSONObject().put("work_id", ride.workId)
                        .put("state", String.valueOf(ride.state)).put("readonly", own ? "0" : "1"));
            }
        }
        return new JSONObject().put("status", "OK").put("dispatches", dispatches);
    }

    /**
     * json work_id: dispatch_state, the car once found, ring_list; state -1 for an unknown work. The
     * detail's time (dispatch_request_dt) is the request's, or the stops' last change (extra_json_mid_udt).
     */
    private Object state(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR").put("state", "-1");
        JSONObject extra = ride.detail.optJSONObject("extra_json");
        String pointsTime = extra == null ? "" : extra.optString("mid_udt");
        JSONObject out = new JSONObject().put("status", "OK").put("dispatch_state", dispatchState(ride))
                .put("dispatch_request_dt", pointsTime.isEmpty() ? State.time(ride.requestTime) : pointsTime)
                .put("extra_json_mid_udt", pointsTime).put("ring_list", ride.rings);
        if (ride.car != null) out.put("car", ride.car);
        return out;
    }

    /**
     * json work_id: the state, the car, the stops and the fixed fare the call carried (extra_json.points,
     * fixFare) and Ride.detail's sections.
     */
    private Object detail(Request request) throws Exception {
        Ride ride = state.rides.get(request.json().optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR").put("msg", "查無此趟");
        JSONObject out = new JSONObject().put("status", "OK").put("dispatch_state", dispatchState(ride))
                .put("dispatch", new JSONObject()).put("extra_json", new JSONObject().put("points", ride.points).putOpt("fixFare", ride.dispatchedFare()));
        if (ride.car != null) out.put("car", ride.car);
        for (Iterator<String> keys = ride.detail.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, ride.detail.get(key));
        }
        return out;
    }

    private static JSONObject dispatchState(Ride ride) throws Exception {
        JSONObject out = new JSONObject().put("state", ride.state).put("car_delay", 0);
        if (ride.findTime != 0) out.put("find_dt", State.time(ride.findTime));
        if (ride.car != null) out.put("mid", ride.car.optString("mid"));
        return out;
    }
}
