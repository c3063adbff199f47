/*
 * Holds the canned chat messages offered to the user, starting from one built-in entry and
 * swapping in the server's list once a fetch returns. The first getInstance call creates the
 * singleton, and its constructor starts the fetch through ApiGetCanMsg with apiGetCanMsgCallback.
 * The callback parses the JSON response with Gson into CanMsgItem and replaces the static list, so
 * readers see the default until then.
 */
package com.obtetec.gettaxi.chatting.canmsg;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.chatting.api.ApiGetCanMsg;
import com.obtetec.gettaxi.chatting.item.CanMsgItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class ChatCanMsgMgr {
    private static ChatCanMsgMgr sInstance = null;
    /**
     * Static, so it is shared by every reader and outlives the instance; it is reassigned, not
     * mutated, when the server list arrives.
     */
    private static ArrayList<String> sCanMsgList = new ArrayList<>(Arrays.asList("等我3分鐘"));

    ChatCanMsgMgr() {
        initAPI();
    }

    public static ChatCanMsgMgr getInstance() {
        if (sInstance == null) {
            sInstance = new ChatCanMsgMgr();
        }

        return sInstance;
    }

    /**
     * Returns the live reference, not a copy; a caller holding an earlier result keeps the old
     * list after the callback reassigns the field.
     */
    public ArrayList<String> getsCanMsgList() {
        return sCanMsgList;
    }

    OnTaskCompleted apiGetCanMsgCallback = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(@Nullable String response) {
            if (response != null) {
                Gson gson = new Gson();
                CanMsgItem canMsgItem = gson.fromJson(response,CanMsgItem.class);
                if (canMsgItem != null) {
                    // If the response has no dataList, getMsgList returns null and the field
                    // becomes null.
                    sCanMsgList = canMsgItem.getMsgList();
                }
            }
        }
    };

    /**
     * Runs once per instance, so once for the singleton; on JSONException the error goes to the
     * handler and the default list stays.
     */
    private void initAPI() {
        try {
            ApiGetCanMsg apiGetCanMsg = new ApiGetCanMsg(apiGetCanMsgCallback);
            apiGetCanMsg.executeTask();
        } catch (JSONException e)    {
            ApiGetCanMsg.exceptionHandler(e);
        }
    }
}
