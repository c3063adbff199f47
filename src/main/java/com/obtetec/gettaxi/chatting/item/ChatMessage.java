package com.obtetec.gettaxi.chatting.item;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "talk" command of the cmd topic: the other side has answered a ring. Like the widChatAnswer
 * reply it carries the work id and a topic_list whose first entry names the topic to publish to
 * and the one to subscribe to: {"cmd": "talk", "work_id", "topic_list": [{"publish", "subscribe"}]}.
 */
public class ChatMessage {

    private final String work_id;
    private final String publish;
    private final String subscribe;

    /**
     * Absent values read as "".
     */
    public ChatMessage(JSONObject json) {
        work_id = json.optString("work_id");
        JSONArray topics = json.optJSONArray("topic_list");
        JSONObject topic = topics != null ? topics.optJSONObject(0) : null;
        publish = topic != null ? topic.optString("publish") : "";
        subscribe = topic != null ? topic.optString("subscribe") : "";
    }

    public String get_work_id() {
        return work_id;
    }

    public String getPublishTopic() {
        return publish;
    }

    public String getSubscribeTopic() {
        return subscribe;
    }
}
