/*
 * Describes a chat client command, with its topic, message id, time stamp, sender and receiver. It
 * is either parsed from a JSON object or built as a "msg_read" command. The empty constructor sets
 * every string to empty except cmd, which stays null.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;

import org.json.JSONObject;

public class ChatClientItem implements Serializable {
    private String cmd; //命令
    private boolean mine; //使用者
    private String topic; //訂閱主題
    private String msgId; //消息編號
    private String timeStamp; //發送時間
    private String fromClientId; //發話者
    private String clientId; //收話者

    public ChatClientItem(){
        cmd = null;
        topic = "";
        msgId = "";
        timeStamp = "";
        fromClientId = "";
        clientId = "";
    }

    /**
     * optString returns an empty string for a missing key, so none of the parsed fields is null;
     * mine keeps its default of false.
     */
    public ChatClientItem(JSONObject _json){
        this();

        cmd = _json.optString("cmd");
        topic = _json.optString("topic");
        msgId = _json.optString("msg_id");
        timeStamp = _json.optString("time_stamp");
        fromClientId = _json.optString("from_client_id");
        clientId = _json.optString("client_id");
    }

    public ChatClientItem(String topic, String msgId, String timeStamp, String fromClientId, String clientId){
        this();
        // Items built this way always carry the msg_read command and are never marked mine.
        cmd = "msg_read";
        mine = false;
        this.topic = topic;
        this.msgId = msgId;
        this.timeStamp = timeStamp;
        this.fromClientId = fromClientId;
        this.clientId = clientId;
    }

    public String getCmd() {
        return cmd;
    }

    public boolean isMine() {
        return mine;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTopic() {
        return topic;
    }
}
