// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the reports of
// push notifications received and opened.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;

import org.json.JSONObject;

/**
 * A push received (pushReport.ashx, NotificationRecorder) or opened (SavaPushLog.ashx): the form
 * fields memid, pushSn and pushStatus are kept in State.pushReports.
 */
final class EntryRoutes {

    private final State state;

    EntryRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ReferDef/pushReport.ashx", this::report);
        server.on("/ReferDef/SavaPushLog.ashx", this::report);
    }

    private Object report(Request request) throws Exception {
        if (request.param("pushSn").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "no pushSn");
        }
        state.pushReports.add(request.param("memid") + " " + request.param("pushSn") + " " + request.param("pushStatus"));
        return new JSONObject().put("status", "OK");
    }
}
