/*
 * One chat message: sender client id, a nested Chat body holding text or file plus an optional
 * translation, timestamp, message id, command, a mine flag and a read count. It is built field by
 * field or from a server JSON object. Many fields have two accessor pairs, snake-case and
 * camel-case, that read and write the same field. setChatWithText and setChatWithFile replace the
 * whole body, so a message built through them carries either text or file, not both.
 */
package com.obtetec.gettaxi.chatting.item;

import org.json.JSONObject;

import java.io.Serializable;

public class ChatItem implements Serializable {
    private String client_id = null;
    private Chat chat = null;
    private String time_stamp = null;
    private String msg_id = null;
    /**
     * True marks a message sent from this side; the JSON constructor takes it from "mine".
     */
    private boolean mine = false;
    /**
     * Defaults to an empty string rather than null, and the JSON constructor keeps that for an
     * absent or null "cmd", so comparisons need no null check.
     */
    private String cmd = "";
    /**
     * How many times the other side has read this (own) message.
     */
    private int read_count = 0;

    /**
     * read_count is not reset here but starts at 0 from its initializer.
     */
    public ChatItem() {
        client_id = null;
        chat = null;
        time_stamp = null;
        msg_id = null;
        mine = false;
        cmd = "";
    }

    /**
     * read_count stays 0, and cmd is stored as given, including null.
     */
    public ChatItem(String client_id, Chat chat, boolean mine, String msg_id, String cmd, String time_stamp) {
        this.client_id = client_id;
        this.chat = chat;
        this.time_stamp = time_stamp;
        this.msg_id = msg_id;
        this.mine = mine;
        this.cmd = cmd;
    }

    /**
     * A message as the chat server sends it, on a chat topic or in the history list:
     * {"client_id", "chat": {"text", "file"}, "time_stamp", "msg_id", "cmd", "mine", "read_count"}.
     * Absent or null values stay null (cmd "", mine false, read_count 0).
     */
    public ChatItem(JSONObject json) {
        // The isNull test is needed because optString returns an empty string, not null, for a
        // missing key; isNull is true for both a missing key and a JSON null.
        client_id = json.isNull("client_id") ? null : json.optString("client_id");
        // optJSONObject gives null when "chat" is absent or not an object, leaving chat null;
        // translate_text is never filled from JSON.
        JSONObject chatJson = json.optJSONObject("chat");
        if (chatJson != null) {
            chat = new Chat();
            chat.text = chatJson.isNull("text") ? null : chatJson.optString("text");
            chat.file = chatJson.isNull("file") ? null : chatJson.optString("file");
        }
        time_stamp = json.isNull("time_stamp") ? null : json.optString("time_stamp");
        msg_id = json.isNull("msg_id") ? null : json.optString("msg_id");
        cmd = json.isNull("cmd") ? "" : json.optString("cmd");
        // optBoolean and optInt fall back to false and 0 when the key is absent or cannot be
        // converted.
        mine = json.optBoolean("mine");
        read_count = json.optInt("read_count");
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public Chat get_chat() {
        return chat;
    }

    //-- caution: chat must not be null here
    public boolean isTextChat() {
        if (chat.get_text() != null)
            return true;
        else
            return false;
    }

    public String get_time_stamp() {
        return time_stamp;
    }

    public String get_msg_id() { return msg_id; }

    public void set_mine(boolean mine) {
        this.mine = mine;
    }

    public boolean get_mine() {
        return mine;
    }

    public void set_chat(Chat chat) {
        this.chat = chat;
    }

    public void set_time_stamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }

    public void set_msg_id(String msg_id) { this.msg_id = msg_id; }

    /**
     * Builds a fresh Chat, so any earlier file or translation is dropped; a null text leaves the
     * current body untouched.
     */
    public void setChatWithText(String text) {
        if (text != null) {
            Chat chatTmp = new Chat();
            chatTmp.set_text(text);
            this.chat = chatTmp;
        }
    }

    /**
     * Same replacement rule as setChatWithText: a new body holding only the file, and null leaves
     * the body as it was.
     */
    public void setChatWithFile(String file) {
        if (file != null) {
            Chat chatTmp = new Chat();
            chatTmp.set_file(file);
            this.chat = chatTmp;
        }
    }

    /**
     * Null-safe, unlike isTextChat: returns null when there is no body.
     */
    public String getTextMsg() {
        if (chat != null) {
            return chat.text;
        } else {
            return null;
        }
    }

    public String getFileMsg() {
        if (chat != null) {
            return chat.file;
        } else {
            return null;
        }
    }

    public String getClientId() {
        return client_id;
    }

    public void setClientId(String client_id) {
        this.client_id = client_id;
    }

    public Chat getChat() {
        return chat;
    }

    public String getTimeStamp() {
        return time_stamp;
    }

    public void setTimeStamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }

    public String getMsgId() {
        return msg_id;
    }

    public void setMsgId(String msg_id) {
        this.msg_id = msg_id;
    }

    public boolean getMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public int getReadCount() {
        return read_count;
    }

    public void setReadCount(int read_count) {
        this.read_count = read_count;
    }

    /**
     * The translation stored for the text, or null (also when chat is null).
     */
    public String getTranslateTexMsg() {
        return chat != null ? chat.translate_text : null;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Non-static inner class, so each Chat holds a reference to the ChatItem that created it, and
     * serializing a Chat also serializes that item.
     */
    public class Chat implements Serializable {
        private String text = null;
        private String file = null;
        private String translate_text = null;

        public String get_text() {
            return text;
        }

        public void set_text(String text) {
            this.text = text;
        }

        public String get_file() {
            return file;
        }

        public void set_file(String file) {
            this.file = file;
        }

        public String getText() {
            return text;
        }

        /**
         * The only way translate_text gets a value; ChatItem.getTranslateTexMsg reads it back.
         */
        public void setTranslateText(String translate_text) {
            this.translate_text = translate_text;
        }
    }
}
