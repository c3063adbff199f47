// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the reports of
// push notifications received and opened, the update prompt, the terms agreement and the carpool help pictures.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A push received (pushReport.ashx, NotificationRecorder) or opened (SavaPushLog.ashx): the form
 * fields memid, pushSn and pushStatus are kept in State.pushReports. The update prompt
 * (getupdatealert) goes to app versions below State.updateBelow; an agreement to the terms
 * (settermreadtime) is kept in State.termReads. The carpool help pictures (querycarpoolhelppicall)
 * come from State.content "carpool_help".
 */
final class EntryRoutes {

    private final State state;

    EntryRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ReferDef/pushReport.ashx", this::report);
        server.on("/ReferDef/SavaPushLog.ashx", this::report);
        server.on("/api/v1/getupdatealert", r -> Integer.parseInt("0" + r.param("Version")) < state.updateBelow
                ? state.updateAlert : new JSONObject().put("content", ""));
        server.on("/api/v1.0/settermreadtime", this::termRead);
        server.on("/picad/querycarpoolhelppicall", this::carpoolHelp);
    }

    private Object report(Request request) throws Exception {
        if (request.param("pushSn").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "no pushSn");
        }
        state.pushReports.add(request.param("memid") + " " + request.param("pushSn") + " " + request.param("pushStatus"));
        return new JSONObject().put("status", "OK");
    }

    /** appId: the carpool help pictures (State.content "carpool_help") for that app, or for every app when they name none. */
    private Object carpoolHelp(Request request) throws Exception {
        JSONArray all = state.content.optJSONArray("carpool_help");
        JSONArray data = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.optString("appId").isEmpty() || item.optString("appId").equals(request.param("appId"))) {
                data.put(item);
            }
        }
        return new JSONObject().put("data", data);
    }

    /** json Phone, ReadTime: the member has read the terms. */
    private Object termRead(Request request) throws Exception {
        JSONObject in = request.json();
        if (in.optString("Phone").isEmpty() || in.optString("ReadTime").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "no Phone or ReadTime");
        }
        state.termReads.add(in.getString("Phone"));
        return new JSONObject().put("status", "OK");
    }
}
