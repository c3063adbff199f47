// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the reports of
// push notifications received and opened, the update prompt, the terms agreement, the carpool help pictures
// and the title bars' pictures.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A push received (pushReport.ashx, NotificationRecorder) or opened (SavaPushLog.ashx): the form
 * fields memid, pushSn and pushStatus are kept in State.pushReports. The update prompt
 * (getupdatealert) goes to app versions below State.updateBelow; an agreement to the terms
 * (settermreadtime) is kept in State.termReads. The carpool help pictures (querycarpoolhelppicall)
 * come from State.content "carpool_help", the title bars' pictures (queryonepagetoppic2,
 * GetTitleBarBackground) from "title_bars"; the stand-in serves pictures itself under /picad/pic/.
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
        server.on("/picad/querycarpoolhelppicall", r -> new JSONObject().put("data", forApp("carpool_help", r)));
        server.on("/picad/queryonepagetoppic2", r -> new JSONObject().put("banner", forApp("title_bars", r)));
        server.on("/picad/pic/", this::picture);
    }

    private Object report(Request request) throws Exception {
        if (request.param("pushSn").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "no pushSn");
        }
        state.pushReports.add(request.param("memid") + " " + request.param("pushSn") + " " + request.param("pushStatus"));
        return new JSONObject().put("status", "OK");
    }

    /**
     * appId: the items of State.content's list for that app, or for every app when they name none (the
     * carpool help pictures; a title-bar banner: img375X88, img375X68 for the map and ride screens,
     * imgOther375X88, imgOther375X68 for the others).
     */
    private JSONArray forApp(String list, Request request) throws Exception {
        JSONArray all = state.content.optJSONArray(list);
        JSONArray data = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.optString("appId").isEmpty() || item.optString("appId").equals(request.param("appId"))) {
                data.put(item);
            }
        }
        return data;
    }

    /** Path /picad/pic/name: a 375 x 68 PNG in one colour, made from the name. */
    private Object picture(Request request) throws Exception {
        BufferedImage image = new BufferedImage(375, 68, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 375; x++) {
            for (int y = 0; y < 68; y++) image.setRGB(x, y, request.path.hashCode());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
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
