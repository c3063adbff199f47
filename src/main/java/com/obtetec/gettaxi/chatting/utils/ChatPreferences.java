/*
 * Stores chat room state and message history in one private SharedPreferences file. Each room has
 * two entries. One is an info record under "chat_info_" plus its wid, written as JSON with Gson
 * and read back through the ChatRoomInfoItem(JSONObject) constructor. The other is a message list
 * stored under the bare wid as a Gson JSON array, sorted by timestamp when read. Most setters read
 * the record, change one field and save it through saveChatInfoWithWid, which silently skips
 * records without a publish list. Expiry is decided by isValidInfo against MAX_KEEP_TIME, and
 * expired records have their topics unsubscribed through MqttManager before their key is removed.
 */
package com.obtetec.gettaxi.chatting.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPreferences {
    /**
     * Retention window in seconds: 60*60*60 = 216000 s, i.e. 60 hours. isValidInfo compares it
     * with the gap between now and a room's end time or timestamp.
     */
    public static int MAX_KEEP_TIME = 60 * 60 * 60; // after 60 hour

    /**
     * Every read in this class goes through the private file "CHATUSER", which holds both the room
     * info records and the message lists.
     */
    static public SharedPreferences getChatSharedPreferences() {
        String KEYORDER = "CHATUSER";
        SharedPreferences sp = TaxiApp.getAppContext().getSharedPreferences(KEYORDER, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Returns a new editor on each call, so a caller must commit or apply the same editor it wrote
     * into; puts made on one editor are not written by another.
     */
    static public SharedPreferences.Editor getChatSPEditor() {
        String KEYORDER = "CHATUSER";
        SharedPreferences sp = TaxiApp.getAppContext().getSharedPreferences(KEYORDER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        return editor;
    }

    /**
     * Central save path for room info. The record is written only when both arguments are non-null
     * and the item has a publish list; otherwise the call does nothing. Before writing it calls
     * setupTimestamp and stamps the wid, then commits synchronously so a following read sees the
     * new JSON.
     */
    static public void saveChatInfoWithWid(String wid, ChatRoomInfoItem info) {
        if (wid != null && info != null) {
            if (info.getPublish() == null) {
                return;
            }
            info.setupTimestamp();
            info.set_wid(wid);
            SharedPreferences.Editor editor = getChatSPEditor();

            Gson gson = new Gson();
            editor.putString(getInfoKey(wid), gson.toJson(info));
            editor.commit();

            getChatItemListWithWid(wid);
        }
    }

    /**
     * Writes directly through the editor instead of saveChatInfoWithWid, so the record is stored
     * even without a publish list. The timestamp becomes the current Unix time in whole seconds,
     * e.g. 1500 ms past second n gives n.
     */
    static public void saveMessageToChatInfo(String wid, String msg) {
        if (wid != null && msg != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            info.set_message(msg);
            int currTime = (int) (System.currentTimeMillis() / 1000L);
            info.set_timestamp(currTime);
            SharedPreferences.Editor editor = getChatSPEditor();

            Gson gson = new Gson();
            editor.putString(getInfoKey(wid), gson.toJson(info));
            editor.commit();
        }
    }

    /**
     * Like saveMessageToChatInfo, this skips the publish check. When no record exists, a new
     * default item with only the read flag set is stored under the info key.
     */
    static public void setRead(String wid, boolean bRead) {
        if (wid != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            info.set_read(bRead);
            SharedPreferences.Editor editor = getChatSPEditor();

            Gson gson = new Gson();
            editor.putString(getInfoKey(wid), gson.toJson(info));
            editor.commit();
        }
    }

    /**
     * Message lists live under the bare wid, apart from the "chat_info_" record, and the whole
     * list is replaced as one JSON array on each save.
     */
    static public void saveChatItemListWithWid(String wid, ArrayList<ChatItem> data) {
        if (wid != null && data != null) {
            SharedPreferences.Editor editor = getChatSPEditor();

            Gson gson = new Gson();
            editor.putString(wid, gson.toJson(data));
            editor.commit();
        }
    }

    /**
     * The unsend list is kept inside the room info record. It is saved through
     * saveChatInfoWithWid, so it is not written when the record has no publish list.
     */
    static public void saveChatItemToUnsendList(String wid, ArrayList<ChatItem> data) {
        if (wid != null && data != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            info.set_unsendList(data);
            saveChatInfoWithWid(wid, info);
        }
    }

    /**
     * This prefix marks info records; isChatHistoryEmpty, getHistoryList and the other full scans
     * pick records out of the file by the same prefix.
     */
    public static String getInfoKey(String wid) {
        return "chat_info_" + wid;
    }

    /**
     * Uses apply, so the change reaches disk asynchronously while later reads in this process
     * already miss the key.
     */
    public static void removeKey(String key) {

        Log.i("checkRemove", "Remove = " + key);

        SharedPreferences.Editor editor = getChatSPEditor();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Saves the new status. For status 5 it then re-reads the record just written and saves it
     * again. The second save only happens if the first one stored something, because a record
     * without a publish list is not written and the re-read then returns null.
     */
    static public void setChatStatusWithWid(String wid, int status) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info == null) {
            info = new ChatRoomInfoItem();
        }
        info.setStatus(status);
        info.set_wid(wid);
        saveChatInfoWithWid(wid, info);
        if (status == 5) {
            info = getChatInfoItemWithWid(wid);
            if (info != null) {
                info.setStatus(status);
                info.set_wid(wid);
                saveChatInfoWithWid(wid, info);
            }
        }
    }

    static public void setUserNameWithWid(String wid, String username) {
        StringBuilder sb =
                new StringBuilder();
        sb.append("setUserNameWithWid, username=").append(username);
        // The name is set on the stored record or on a new one; a new record without a publish
        // list is not persisted by saveChatInfoWithWid.
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info == null) {
            info = new ChatRoomInfoItem();
        }
        info.set_username(username);
        info.set_wid(wid);
        saveChatInfoWithWid(wid, info);
    }

    /**
     * BookTime and OriginAddress must be non-null. An empty string leaves the stored value
     * unchanged, while the booking flag is always overwritten.
     */
    static public void setIsBookWithWid(String wid, boolean IsBook, String BookTime, String OriginAddress) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info == null) {
            info = new ChatRoomInfoItem();
        }
        info.setBook(IsBook);
        if (BookTime.length() > 0) {
            info.setBookTime(BookTime);
        }
        if (OriginAddress.length() > 0) {
            info.setOriginAddress(OriginAddress);
        }
        saveChatInfoWithWid(wid, info);
    }

    /**
     * Sets the end time only once: nothing changes if no record exists or an end time is already
     * non-zero. The double is rounded to a whole number with HALF_DOWN before Integer.valueOf
     * parses the text, so 1234.5 becomes 1234 and 1234.6 becomes 1235.
     */
    static public void setWorkEndTimeWithWid(String wid, double endTime) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info != null) {
            if (info.getEndTime() == 0) {
                DecimalFormat df = new DecimalFormat("#");
                df.setRoundingMode(RoundingMode.HALF_DOWN);
                int time = Integer.valueOf(df.format(endTime));
                info.setEndTime(time);
                saveChatInfoWithWid(wid, info);
            }
        }
    }

    /**
     * Overwrites the origin address even with an empty string, unlike setIsBookWithWid.
     */
    static public void setOriginAddressWithWid(String wid, String address) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info == null) {
            info = new ChatRoomInfoItem();
        }
        info.setOriginAddress(address);
        saveChatInfoWithWid(wid, info);
    }

    /**
     * Returns null without writing when any argument is null. Otherwise it returns the updated
     * item, which is persisted because its publish list is non-null.
     */
    public static ChatRoomInfoItem setChatInfoWithWid(String wid, int status, ArrayList<String> publish, ArrayList<String> subscribe) {
        final StringBuilder sb = new StringBuilder();
        sb.append("setChatInfoWithWid publish= ").append(publish).append(" / subscribeTopic = ").append(subscribe);
        if (wid != null && publish != null && subscribe != null) {
            boolean isAgent = false;
            // A room counts as an agent chat when any subscribe topic contains "/agent.". The loop
            // never resets the flag, so one match anywhere in the list is enough.
            for (String pub : subscribe) {
                if (pub != null && pub.contains("/agent.")) {
                    isAgent = true;
                }
            }

            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            info.setStatus(status);
            info.setPublish(publish);
            info.setSubscribe(subscribe);
            info.set_isAgent(isAgent);
            saveChatInfoWithWid(wid, info);
            return info;
        }
        return null;
    }

    /**
     * Returns null when the wid is null, nothing is stored under its info key, or the stored text
     * is not valid JSON. Records are written with Gson but read with org.json through this
     * constructor, so it has to accept the field names Gson produces.
     */
    static public ChatRoomInfoItem getChatInfoItemWithWid(String wid) {
        if (wid != null) {
            String infoStr = getChatSharedPreferences().getString(getInfoKey(wid), "");
            if (infoStr != null && infoStr.length() > 0) {
                try {
                    ChatRoomInfoItem info = new ChatRoomInfoItem(new JSONObject(infoStr));
                    return info;
                } catch (JSONException e) {
                }

            }
        }
        return null;
    }

    /**
     * A missing record and a stored status of 0 both give 0 here.
     */
    static public int getChatStatusWithWid(String wid) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info != null) {
            return info.getStatus();
        }
        return 0;
    }

    static public ArrayList<String> getSubscribeWithWid(String wid) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info != null) {
            return info.getSubscribe();
        }
        return null;
    }

    static public ArrayList<String> getPublishTopicWithWid(String wid) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info != null) {
            return info.getPublish();
        }
        return null;
    }

    static public String getUserNameWithWid(String wid) {
        ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
        if (info != null) {
            return info.get_username();
        }
        return null;
    }

    /**
     * A missing list reads as the empty string, and Gson turns that into null, so this returns
     * null for a room with no messages. addChatItemToList relies on this to detect a room's first
     * message.
     */
    static public ArrayList<ChatItem> getChatItemListWithWid(String wid) {
        if (wid != null) {
            Gson gson = new Gson();
            String typeStr = getChatSharedPreferences().getString(wid, "");
            if (typeStr != null) {
                ArrayList<ChatItem> data = gson.fromJson(typeStr, new TypeToken<ArrayList<ChatItem>>() {}.getType());
                return sortTimeStamp(data);
            }
        }
        return null;
    }

    /**
     * True only when a stored message with this id has a non-empty translated text. Every stored
     * item must have a non-null message id, since equals is called on it.
     */
    static public boolean hasChatItemTranslateText(String wid, String msgId) {
        if (wid != null) {
            Gson gson = new Gson();
            String typeStr = getChatSharedPreferences().getString(wid, "");
            if (typeStr != null) {
                ArrayList<ChatItem> data = gson.fromJson(typeStr, new TypeToken<ArrayList<ChatItem>>() {}.getType());
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        ChatItem chatItem = data.get(i);
                        if (chatItem.getMsgId().equals(msgId)) {
                            if (chatItem.getTranslateTexMsg() != null && chatItem.getTranslateTexMsg().length() > 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the first message with a matching id is updated, and then the whole list is rewritten
     * under the wid. Nothing is saved when no id matches.
     */
    static public void updateChatItemTranslateText(String wid, String msgId, String translate) {
        if (wid != null) {
            Gson gson = new Gson();
            String typeStr = getChatSharedPreferences().getString(wid, "");
            if (typeStr != null) {
                ArrayList<ChatItem> data = gson.fromJson(typeStr, new TypeToken<ArrayList<ChatItem>>() {}.getType());
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        ChatItem chatItem = data.get(i);
                        if (chatItem.getMsgId().equals(msgId)) {
                            chatItem.getChat().setTranslateText(translate);
                            data.set(i, chatItem);

                            ChatPreferences.saveChatItemListWithWid(wid, data);
                            break;
                        }
                    }
                }
            }
        }
    }


    //取得待傳遞訊息List
    static public ArrayList<ChatItem> getUnsendListWithWid(String wid) {
        StringBuilder sb = new StringBuilder();
        sb.append("getUnsendListWithWid, wid=").append(wid);
        if (wid != null) {
            // When no record exists, the result comes from a fresh ChatRoomInfoItem, so it is that
            // default value rather than stored data.
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            ArrayList<ChatItem> unsendList = info.get_unsendList();
            if (unsendList != null) {
                sb = new StringBuilder();
                sb.append("getUnsendListWithWid, unsendList.size=").append(unsendList.size());
            }
            return info.get_unsendList();
        }
        return null;
    }

    /**
     * Clears the list on the stored or a new record. The cleared state is written only when the
     * record has a publish list.
     */
    static public void clearUnsendList(String wid) {
        if (wid != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info == null) {
                info = new ChatRoomInfoItem();
            }
            info.clearUnsendList();
            saveChatInfoWithWid(wid, info);
        }
    }

    /**
     * A room without a stored record counts as invalid.
     */
    static public Boolean isChatValid(String wid) {
        if (wid != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info != null) {
                return isValidInfo(info);
            }
        }
        return false;
    }

    /**
     * Does not consult isValidInfo: any stored record for the wid is unsubscribed and deleted.
     */
    static public void removeUnvalidChat(String wid) {
        if (wid != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info != null) {
                removeExpireChatInfo(getInfoKey(wid), info);
            }
        }
    }

    /**
     * The start time comes from the message's own timestamp in seconds. A null, zero or negative
     * timestamp falls back to the current time, and a non-numeric one makes Long.parseLong throw.
     * Nothing is stored when the room has no record.
     */
    static public void setStartTimeToChatInfo(String wid, ChatItem chatItem) {
        if (wid != null && chatItem != null) {
            ChatRoomInfoItem info = getChatInfoItemWithWid(wid);
            if (info != null) {
                String timeStamp = chatItem.getTimeStamp();
                long startTime = 0L;
                if (timeStamp != null) {
                    startTime = Long.parseLong(timeStamp);
                }
                if (startTime <= 0L) {
                    long currTime = System.currentTimeMillis() / 1000L;
                    startTime = currTime;
                }
                info.set_starttime(startTime);
                saveChatInfoWithWid(wid, info);
            }
        }
    }

    static public void addChatItemToList(String wid, ChatItem chatItem) {
        if (wid != null && chatItem != null) {
            // A null list means the room has no stored messages yet, so the start time is recorded
            // only for a room's first message.
            ArrayList<ChatItem> data = getChatItemListWithWid(wid);
            if (data == null) {
                data = new ArrayList<>();
                setStartTimeToChatInfo(wid, chatItem);
            }

            // skip items already stored with the same message and client id
            for (ChatItem item : data) {
                if (item != null && item.getMsgId() != null) {
                    if (item.getMsgId().equals(chatItem.getMsgId())) {
                        // A stored item with a null client id never counts as a duplicate, even
                        // when its message id matches.
                        if (item.getClientId() != null && item.getClientId().equals(chatItem.getClientId())) {
                            return;
                        }
                    }
                }
            }

            // The item is appended at the end; timestamp order is restored on the next read
            // through sortTimeStamp.
            data.add(chatItem);
            ChatPreferences.saveChatItemListWithWid(wid, data);
        }
    }

    static public void addChatItemToUnsendList(String wid, ChatItem chatItem) {
        StringBuilder sb = new StringBuilder();
        sb.append("addChatItemToUnsendList, wid=").append(wid);
        if (wid != null && chatItem != null) {
            // The start time is set only when this returns null. The extended list is then saved
            // back into the room record, subject to the publish check.
            ArrayList<ChatItem> unsendList = getUnsendListWithWid(wid);
            if (unsendList == null) {
                unsendList = new ArrayList<>();
                setStartTimeToChatInfo(wid, chatItem);
            }
            unsendList.add(chatItem);
            ChatPreferences.saveChatItemToUnsendList(wid, unsendList);
        }
    }

    /**
     * Returns false as soon as one info key is found and parses. An info value that is not valid
     * JSON, including an empty string, throws RuntimeException instead of being skipped.
     */
    static public boolean isChatHistoryEmpty() {
        SharedPreferences sp = getChatSharedPreferences();

        Map<String, ?> keys = sp.getAll();
        if (keys != null) {
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("chat_info_")) {
                    String infoStr = sp.getString(key, "");
                    if (infoStr != null) {
                        try {
                            ChatRoomInfoItem info = new ChatRoomInfoItem(new JSONObject(infoStr));
                            return false;
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only the read flag decides. With no info keys at all the result is true, and an unparseable
     * record throws.
     */
    static public boolean isChatHistoryAllRead() {
        SharedPreferences sp = getChatSharedPreferences();

        Map<String, ?> keys = sp.getAll();
        if (keys != null) {
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("chat_info_")) {
                    String infoStr = sp.getString(key, "");
                    if (infoStr != null) {
                        try {
                            ChatRoomInfoItem info = new ChatRoomInfoItem(new JSONObject(infoStr));
                            boolean isRead = info.get_read();
                            if (!isRead) {
                                return false;
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Returns records that pass isValidInfo and have a non-zero timestamp. As a side effect of
     * listing, every other record is unsubscribed and deleted. The order follows the map from
     * getAll, not any time order.
     */
    static public ArrayList<ChatRoomInfoItem> getHistoryList() {
        SharedPreferences sp = getChatSharedPreferences();

        Map<String, ?> keys = sp.getAll();
        if (keys != null) {
            ArrayList<ChatRoomInfoItem> data = new ArrayList<>();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("chat_info_")) {
                    String infoStr = sp.getString(key, "");
                    if (infoStr != null && infoStr.length() > 0) {
                        try {
                            ChatRoomInfoItem info = new ChatRoomInfoItem(new JSONObject(infoStr));
                            if (isValidInfo(info) && info.get_timestamp() != 0) {
                                data.add(info);
                            } else {
                                removeExpireChatInfo(key, info);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Example: a record with end time 1000 stays valid while now is below 1000 + 216000; at a gap
     * of exactly 216000 seconds it is expired. A wid that ChatManager reports as the current car's
     * is valid at any age, and a record with neither end time nor timestamp is kept.
     */
    static public boolean isValidInfo(ChatRoomInfoItem info) {
        if (info != null) {
            long endTime = 0;
            String wid = info.get_wid();
            if (wid != null) {
                boolean isCar = ChatManager.getInstance().isCurrentCarWid(wid);
                if (isCar) {
                    return true;
                }
            }

            // An end time set by setWorkEndTimeWithWid takes priority; otherwise the last write
            // timestamp is used.
            if (info.getEndTime() != 0) {
                endTime = info.getEndTime();
            } else {
                endTime = info.get_timestamp();
            }
            if (endTime == 0) {
                return true;
            }
            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long dTime = currentTime - endTime;
            // A negative gap means the stored time is ahead of the device clock, and such records
            // count as valid.
            if (dTime < 0 || (dTime >= 0 && dTime < MAX_KEEP_TIME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each subscribe topic is passed to MqttManager.unsubscribe before the info key is removed.
     * The message list stored under the bare wid is not touched.
     */
    static public void removeExpireChatInfo(String infoKey, ChatRoomInfoItem info) {
        if (infoKey != null && info != null) {
            ArrayList<String> subscribeTopicList = info.getSubscribe();
            if (subscribeTopicList != null) {
                MqttManager mqtt = MqttManager.getInstance();
                for (String topic : subscribeTopicList) {
                    mqtt.unsubscribe(topic);
                }
            }
            removeKey(infoKey);
        }
    }

    /**
     * Raises every stored status below 5 to 5 and leaves higher ones unchanged. Each changed
     * record is committed separately through the one editor taken at the start.
     */
    static public void resetAllStatus() {
        SharedPreferences spShared = getChatSharedPreferences();
        SharedPreferences.Editor spEdit = getChatSPEditor();
        Gson gson;

        Map<String, ?> keys = spShared.getAll();
        if (keys != null) {
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("chat_info_")) {
                    gson = new Gson();
                    String infoStr = spShared.getString(key, "");
                    if (infoStr != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(infoStr);
                            ChatRoomInfoItem info = new ChatRoomInfoItem(jsonObj);
                            int status = info.getStatus();
                            if (status < 5) {
                                // reset status
                                info.setStatus(5);
                                spEdit.putString(key, new Gson().toJson(info));
                                spEdit.commit();
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every stored chat room as read.
     */
    static public void setAllInfoToRead() {
        SharedPreferences sp = getChatSharedPreferences();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith("chat_info_")) {
                try {
                    // Each record is read, flagged and committed with its own new editor. An info
                    // value holding invalid JSON throws RuntimeException and ends the pass,
                    // leaving the records already processed marked.
                    ChatRoomInfoItem info = new ChatRoomInfoItem(new JSONObject(sp.getString(key, "")));
                    info.set_read(true);
                    getChatSPEditor().putString(key, new Gson().toJson(info)).commit();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static public void removeExpireTimeInfo() {
        // AsyncTask.execute runs the scan on a background thread, so the method returns before any
        // expired record is removed.
        AsyncTask.execute(new Runnable() {   //開設新的非同步工作
            @Override
            public void run() {
                ArrayList<String> wids = new ArrayList<>();
                SharedPreferences spShared = getChatSharedPreferences();

                for (Map.Entry<String, ?> entry : spShared.getAll().entrySet()) {
                    String key = entry.getKey();

                    if (key == null) {
                        removeKey(key);
                        continue;
                    }
                    if (key.startsWith("chat_info_")) {
                        // parse chat info
                        String infoStr = spShared.getString(key, "");
                        ChatRoomInfoItem info;

                        try {
                            JSONObject obj = new JSONObject(infoStr);
                            info = new ChatRoomInfoItem(obj);
                            // Expired records are unsubscribed and removed here; valid ones stay
                            // as stored.
                            if (!isValidInfo(info)) {
                                removeExpireChatInfo(key, info);
                            } else {
                                String wid = info.get_wid();
                                wids.add(wid);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every message with the given id gets the new cmd, unlike updateChatItemTranslateText, which
     * stops at the first match. A readCount of 0 or less keeps the stored count. The list is saved
     * back even when no id matched.
     */
    static public void setChatItemStatus(String wid, String msgId, String cmd, int readCount) {
        ArrayList<ChatItem> chatItemList = getChatItemListWithWid(wid);
        if (chatItemList != null) {
            for (int i = 0; i < chatItemList.size(); i++) {
                ChatItem chatItem = chatItemList.get(i);
                if (chatItem.getMsgId().equals(msgId)) {
                    chatItemList.get(i).setCmd(cmd);
                    if (readCount > 0) {
                        chatItemList.get(i).setReadCount(readCount);
                    }
                }
            }

            // 儲存
            ChatPreferences.saveChatItemListWithWid(wid, chatItemList);
        }
    }

    public static ArrayList<ChatItem> sortTimeStamp(ArrayList<ChatItem> data) {
        if (data != null) {
            int listSize = data.size();
            // Lists of one item or none are returned in their stored order. Longer lists
            // are sorted.
            if (listSize > 1) {
                // Sorts in ascending order by timestamps parsed as int. For "100" and "250" the
                // comparator returns -150, so "100" comes first. Timestamps must be numeric
                // strings that fit in an int.
                Collections.sort(data, (o1, o2) -> Integer.parseInt(o1.getTimeStamp()) - Integer.parseInt(o2.getTimeStamp()));
            }
        }
        return data;
    }

}
