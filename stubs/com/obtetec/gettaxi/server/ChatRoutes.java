// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the chat
// server's calls; the messages themselves cross a real MQTT broker whose address State holds.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MQTT connection settings (GetMqttInfo), ringing the driver (DoWidChatRing, GetChatRing),
 * answering the driver's ring (DoChatAnswer), a work's chat topics (WidMqttChatTopicGet) and
 * history (GetChatHistoryList), picture upload (UploadImage) and the canned messages
 * (ApiGetCanMsg). A chat of a work is between "user." + the rider's phone and "mid." + the car's
 * mid; topics are "chat/" + work id + "/" + sender + "/" + receiver.
 */
final class ChatRoutes {

    private static final String BASE = "/ccMqtt/cgi.py36/get.do/";

    private final State state;

    ChatRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on(BASE + "userGetConnParam", this::connParam);
        server.on(BASE + "widChatRing", this::ring);
        server.on(BASE + "widChatAnswer", this::answer);
        server.on(BASE + "widMqttChatTopicGet", this::topics);
        server.on(BASE + "widChatHistoryList", r -> new JSONObject().put("status", "OK").put("chat_list",
                state.chatHistory.getOrDefault(r.json().optString("work_id"), new JSONArray())));
        server.on(BASE + "widChatUploadImage", this::upload);
        server.on("/taxi/queryroommessageex", r -> new JSONObject().put("dataList", state.chatCannedMsgs));
    }

    /**
     * json phone: the rider's client id, the broker's plain and TLS endpoints, the mode, the SFTP
     * server of the CA file and the rider's command topic; ERR while no broker is set.
     */
    private Object connParam(Request request) throws Exception {
        String phone = request.json().optString("phone");
        if (state.chatHost.isEmpty() || phone.isEmpty()) {
            return new JSONObject().put("status", "ERR").put("msg", "聊天服務暫停");
        }
        JSONObject sftp = new JSONObject().put("doman", state.chatHost).put("port", state.sftpPort)
                .put("username", state.sftpUser).put("password", state.sftpPassword).put("pkey_file_name", state.caFile);
        return new JSONObject().put("status", "OK").put("client_id", "user." + phone).put("password", "")
                .put("host", state.chatHost).put("port", state.mqttPort)
                .put("ssl_host", state.chatHost).put("ssl_port", state.mqttSslPort).put("mode", state.mqttMode)
                .put("sftp", sftp).put("topic_list", new JSONArray().put(new JSONObject().put("subscribe", "cmd/user." + phone)));
    }

    /** json work_id, client_id: the ring is kept for the driver; the reply names the driver. */
    private Object ring(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || ride.car == null) {
            return new JSONObject().put("status", "ERR").put("ring", new JSONObject().put("status", "ERR").put("msg", "查無此趟"));
        }
        state.chatRings.add(ride.workId + " " + in.optString("client_id"));
        JSONObject ring = new JSONObject().put("work_id", ride.workId).put("status", "OK")
                .put("username", ride.car.optString("drvDisplay", ride.car.optString("carno5")))
                .put("client_id", "mid." + ride.car.optString("mid"));
        return new JSONObject().put("status", "OK").put("ring", ring);
    }

    /** json work_id, client_id, from_client_id: the rider answers the driver's ring, which ends it; the reply holds the topics. */
    private Object answer(Request request) throws Exception {
        JSONObject in = request.json();
        String me = in.optString("client_id");
        String other = in.optString("from_client_id");
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null) return new JSONObject().put("status", "ERR");
        state.chatAnswers.add(ride.workId + " " + me);
        while (ride.rings.length() > 0) ride.rings.remove(0);
        JSONObject topic = new JSONObject().put("publish", "chat/" + ride.workId + "/" + me + "/" + other)
                .put("subscribe", "chat/" + ride.workId + "/" + other + "/" + me)
                .put("pub_name", me).put("sub_name", ride.car == null ? other : ride.car.optString("drvDisplay", other));
        return new JSONObject().put("status", "OK").put("topic_list", new JSONArray().put(topic));
    }

    /** json work_id, client_id: the topics to the work's driver and back. */
    private Object topics(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || ride.car == null) return new JSONObject().put("status", "ERR");
        String me = in.optString("client_id");
        String driver = "mid." + ride.car.optString("mid");
        return new JSONObject().put("status", "OK")
                .put("publish", new JSONArray().put("chat/" + ride.workId + "/" + me + "/" + driver))
                .put("subscribe", new JSONArray().put("chat/" + ride.workId + "/" + driver + "/" + me));
    }

    /** Multipart "file" with json work_id: kept by size; the reply is where the picture is served. */
    private Object upload(Request request) throws Exception {
        String wid = request.json().optString("work_id");
        if (!request.body.contains("name=\"file\"")) return new JSONObject().put("status", "ERR");
        state.chatImages.computeIfAbsent(wid, k -> new ArrayList<>()).add(request.body.length());
        int n = state.chatImages.get(wid).size();
        return new JSONObject().put("status", "OK").put("url", "https://mqtt.chat-service.example/chat/" + wid + "/" + n + ".jpg")
                .put("image_key", wid + "-" + n).put("target", "chat");
    }
}
