/*
 * Holds a ring notification for a work id: status, user name, receiving client id and status text,
 * read from the "ring" object of a JSON reply. isAgent is set only through set_isAgent.
 */
package com.obtetec.gettaxi.chatting.item;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRingResult {

    public String workId; //工作流水號
    public String status; //工作狀態
    public String userName; //使用者名稱
    public String clientId; //收話者
    public String msg; //狀態文字
    public boolean isAgent;

    public ChatRingResult(){
        workId = "";
       status = "";
       userName = "";
       clientId = "";
       isAgent = false;
    }

    /**
     * When the "ring" object is missing, the empty defaults stay and msg stays null. isAgent is
     * always false after parsing.
     */
    public ChatRingResult(JSONObject _json){
        this();
        JSONObject jsonObject = _json.optJSONObject("ring");
        if (jsonObject != null) {
            workId = jsonObject.optString("work_id");
            status = jsonObject.optString("status");
            userName = jsonObject.optString("username");
            clientId = jsonObject.optString("client_id");

            msg = jsonObject.optString("msg");
        }

        isAgent = false;
    }

    /**
     * Fills the fields from the widChatRing reply text, as the JSON constructor does. A null or
     * malformed reply leaves them as they are.
     */
    public void set_response(String response) {
        if (response == null) {
            return;
        }
        try {
            // Fields are copied from a temporary parse, and isAgent is not among them, so the
            // current flag survives. A valid reply without "ring" resets the four strings to empty
            // and msg to null.
            ChatRingResult parsed = new ChatRingResult(new JSONObject(response));
            workId = parsed.workId;
            status = parsed.status;
            userName = parsed.userName;
            clientId = parsed.clientId;
            msg = parsed.msg;
        } catch (JSONException ignored) {
        }
    }

    public void set_isAgent(Boolean isAgent) {
        // Null counts as false, so unboxing cannot fail.
        this.isAgent = Boolean.TRUE.equals(isAgent);
    }

    public String getWorkId() {
        return workId;
    }

    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }
}
