/*
 * Sends one ring on a background thread. The work id, the client id and the fixed ring_id "mid" go
 * as a JSON string in the "json" query parameter of a GET, and the reply object is wrapped in
 * ChatRingResult. Any exception is logged together with the URL and the raw reply and gives null,
 * which onPostExecute passes on just like a result.
 */
package com.obtetec.gettaxi.chatting.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatRingResult;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Rings the driver of a work to open its chat room (widChatRing). The listener gets the parsed
 * "ring" of the reply, or null when the call fails.
 */
public class DoWidChatRing extends AsyncTask<DoWidChatRing.Request, Void, ChatRingResult> {
    private TaxiApp app;
    private OnTaskCompleted<ChatRingResult> listener;

    public DoWidChatRing(TaxiApp app, OnTaskCompleted<ChatRingResult> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ChatRingResult doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            // Only the first Request is read; any extra ones are ignored. Calling with none throws
            // inside the try and ends as null.
            json.put("work_id", params[0].workId);
            json.put("client_id", params[0].clientId);
            json.put("ring_id", "mid");

            Uri.Builder builder = Uri.parse("https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widChatRing").buildUpon();
            builder.appendQueryParameter("json", json.toString());
            connection.setUrl(builder.toString());
            connection.send();

            return new ChatRingResult(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ChatRingResult result) {
        super.onPostExecute(result);
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Because this is an inner, non-static class, a Request can only be created through an
     * existing DoWidChatRing instance.
     */
    public class Request {
        private String clientId;
        private String workId;

        public Request(String clientId, String workId) {
            this.clientId = clientId;
            this.workId = workId;
        }
    }
}
