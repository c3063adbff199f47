/*
 * Holds one chat room's state for a work id: its topics, last message and its time, read flag,
 * unsent messages, start and end times, booking details, and whether history was fetched. It is
 * built either empty or from a JSON object whose keys match the field names, and compareTo sorts
 * items by timestamp. getPublish, getSubscribe and get_unsendList return the stored lists
 * themselves, so changes made through them show up in the item.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomInfoItem implements Serializable, Comparable<ChatRoomInfoItem> {
    private int status; //工作狀態
    private boolean isAgent; //使用者類型
    private ArrayList<String> publish; //發布主題
    private ArrayList<String> subscribe; //訂閱主題
    private String wid; //工作流水號 = work id
    private String username; //使用者名稱
    private String message; //最後一筆消息
    private boolean read; //是否已讀
    private long timestamp; //最後一筆消息的時間
    private ArrayList<ChatItem> unSendList; //未發送訊息
    private long startTime;
    private long endTime;
    private boolean isBook;
    private String bookTime; //預約時間
    private String originAddress; //叫車位置
    private boolean isGetHistory; //歷史訊息

    /**
     * Here the lists, wid, username and message start as null while bookTime and originAddress
     * start empty, so callers must check the lists for null before using them.
     */
    public ChatRoomInfoItem(){
        status = 0;
        isAgent = false;
        wid = null;
        publish = null;
        subscribe = null;
        username = null;
        timestamp = 0;
        message = null;
        read = false;
        unSendList = null;
        startTime = 0;
        endTime = 0;
        isBook = false;
        bookTime = "";
        originAddress = "";
        isGetHistory = false;
    }

    /**
     * Unlike the empty constructor, missing keys here give 0, false or empty strings, except
     * username and message, which fall back to null.
     */
    public ChatRoomInfoItem(JSONObject _json ){
        status = _json.optInt("status");
        isAgent = _json.optBoolean("isAgent");
        wid = _json.optString("wid");

        // "publish" may be an array or a single string
        JSONArray arrPublish = _json.optJSONArray("publish");
        publish = new ArrayList<>();
        // Empty array entries are skipped. When the key holds no array, or the array is empty, the
        // plain string value is stored instead. Example: ["a","","b"] gives [a, b], a plain "t1"
        // gives [t1], and a missing key gives one empty string.
        if (arrPublish != null && arrPublish.length() > 0){
            for (int i=0; i < arrPublish.length(); i++) {
                if (arrPublish.optString(i) != null && arrPublish.optString(i).length() > 0)
                    publish.add(arrPublish.optString(i));
            }
        }else {
            publish.add(_json.optString("publish"));
        }

        // Subscribe follows the same rules as publish.
        subscribe = new ArrayList<>();
        JSONArray arrSubscribe = _json.optJSONArray("subscribe");
        if (arrSubscribe != null && arrSubscribe.length() > 0){
            for (int j=0; j < arrSubscribe.length(); j++) {
                if (arrSubscribe.optString(j) != null && arrSubscribe.optString(j).length() > 0)
                    subscribe.add(arrSubscribe.optString(j));
            }
        }else {
            subscribe.add(_json.optString("subscribe"));
        }


        // The unsent list is not read from the JSON. It starts cleared and is set only through
        // its setter.
        username = _json.optString("username", null);
        // timestamp orders items in compareTo and is filled in by setupTimestamp only while it is
        // 0.
        timestamp = _json.optLong("timestamp");
        message = _json.optString("message", null);
        read = _json.optBoolean("read");
        unSendList = null;
        startTime = _json.optLong("startTime");
        endTime = _json.optLong("endTime");
        isBook = _json.optBoolean("isBook");
        bookTime = _json.optString("bookTime");
        originAddress = _json.optString("originAddress");
        isGetHistory = _json.optBoolean("isGetHistory");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Boolean get_isAgent() {
        return isAgent;
    }

    /**
     * The argument must not be null, because it is unboxed into the primitive field.
     */
    public void set_isAgent(Boolean _isAgent) {
        this.isAgent = _isAgent;
    }

    public String get_wid() {
        return wid;
    }

    public void set_wid(String wid) {
        this.wid = wid;
    }

    public ArrayList<String> getPublish() {
        return publish;
    }

    public void setPublish(ArrayList<String> publish) {
        this.publish = publish;
    }

    public ArrayList<String> getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(ArrayList<String> subscribe) {
        this.subscribe = subscribe;
    }

    public String get_username() {
        return username;
    }

    public void set_username(String username) {
        this.username = username;
    }

    public String get_message() {
        return message;
    }

    public void set_message(String message) {
        this.message = message;
    }

    public long get_timestamp() {
        return timestamp;
    }

    public void set_timestamp( long timestamp) {
        this.timestamp = timestamp;
    }
    public long getStartTime(){return startTime;}
    public void set_starttime(long startTime){this.startTime = startTime;}

    public boolean get_read() {
        return read;
    }

    public void set_read(boolean read) {
        this.read = read;
    }

    // Defaults to the current time in seconds
    public void setupTimestamp() {
        // Only a zero timestamp is replaced, so a value from JSON or set_timestamp is kept.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis()/1000;
        }
    }

    public void setBook(boolean book) {
        isBook = book;
    }

    public boolean isBook() {
        return isBook;
    }

    public ArrayList<ChatItem> get_unsendList(){
        return unSendList;
    }

    public void set_unsendList(ArrayList<ChatItem> chatItemArrayList){
        // Stores the given list itself, not a copy.
        unSendList = chatItemArrayList;
    }

    public void clearUnsendList(){
        unSendList = null;
    }

    public void setBookTime(String bookTime) {
        this.bookTime = bookTime;
    }

    public String getBookTime() {
        return bookTime;
    }

    public void setOriginAddress(String originAddress) {
        this.originAddress = originAddress;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    /**
     * Ascending by timestamp, so older items come first. Example: 100 against 200 gives -1.
     * Long.compareTo compares rather than subtracts, so large values cannot overflow.
     */
    public int compareTo(ChatRoomInfoItem item) {
        Long currTime = this.timestamp;
        Long itemTime = item.timestamp;
        return currTime.compareTo(itemTime);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public long getEndTime() {
        return endTime;
    }

    public void setGetHistory(boolean getHistory) {
        isGetHistory = getHistory;
    }

    public boolean isGetHistory() {
        return isGetHistory;
    }
}
