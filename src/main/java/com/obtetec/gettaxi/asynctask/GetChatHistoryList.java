/*
 * Queries the chat history of a work id by GET, with the request JSON (work id and this member's
 * client id) passed as one URL-encoded "json" query parameter, then builds ChatItem objects on the
 * worker thread. The same client id string is used both to ask and to flag each returned item as
 * mine, so the two must stay in step. onPostExecute passes the list, or null after a failure, to
 * the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the earlier chat messages of one work id from the chat server. Messages sent from this
 * member's client id are marked as mine. The listener gets the list (possibly empty), or null
 * when the call or parsing fails.
 */
public class GetChatHistoryList extends AsyncTask<GetChatHistoryList.Request, Void, ArrayList<ChatItem>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<ChatItem>> listener;

    public GetChatHistoryList(TaxiApp app, OnTaskCompleted<ArrayList<ChatItem>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<ChatItem> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // The client id is "user." plus the profile phone, e.g. phone 0900 gives "user.0900".
            // A null profile throws here and the task returns null.
            String clientId = "user." + app.getMemberProfile().getPhone();
            JSONObject json = new JSONObject();
            // Only the first Request is read. Calling execute() with none throws
            // ArrayIndexOutOfBoundsException, which is caught below, so the listener gets null.
            json.put("work_id", params[0].workId);
            json.put("client_id", clientId);

            Uri.Builder builder = Uri.parse("https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widChatHistoryList").buildUpon();
            builder.appendQueryParameter("json", json.toString());
            connection.setUrl(builder.toString());
            connection.send();

            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("chat_list");
            ArrayList<ChatItem> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                ChatItem item = new ChatItem(array.getJSONObject(i));
                // Compared with equals on clientId, so an item whose client id is null counts as
                // not mine.
                item.set_mine(clientId.equals(item.getClient_id()));
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ChatItem> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Inner (non-static) class, so callers build it through a task instance, e.g. task.new
     * Request(workId).
     */
    public class Request {
        private String workId;

        public Request(String workId) {
            this.workId = workId;
        }
    }
}
