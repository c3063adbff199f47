/*
 * Asks the chat service to ring the other party of a work id through a background GET request, and
 * hands the reply to a listener together with the isAgent flag. The ring target is "agent" when
 * isAgent is true and "mid" otherwise. Failures are logged and delivered as a null response.
 */
package com.obtetec.gettaxi.chatting.api;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatRingResult;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChatRing extends AsyncTask<String, Void, String> {

    private String mWid;
    private Boolean mIsAgent;

    private OnTaskCompleted<ChatRingResult> listener;

    public GetChatRing(String wid, Boolean isAgent, OnTaskCompleted listener) throws JSONException {
        mWid = wid;
        mIsAgent = isAgent;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpConnection connection = new HttpConnection();

        try {
            String baseString = "https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widChatRing?json=" + this.buildRequestJson().toString();
            connection.setUrl(baseString);
            connection.send();

            // Round-tripping through JSONObject rejects a reply that is not a JSON object; that
            // case falls into the catch block and yields null.
            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            return jsonObject.toString();

        } catch (Exception exception) {
            Log.e("GetChatRing", "Failed to get chat ring", exception);
        }

        return null;
    }

    private JSONObject buildRequestJson() throws JSONException {
        String phone = ((TaxiApp)TaxiApp.getAppContext()).getMemberProfile().getPhone();
        String id = "user." + phone;
        String ringId = mIsAgent? "agent":"mid";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("work_id", mWid);
        jsonObject.put("client_id", id);
        jsonObject.put("ring_id",ringId);
        return jsonObject;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        ChatRingResult result = new ChatRingResult();
        result.set_response(response);
        result.set_isAgent(mIsAgent);
        // Runs on the UI thread even after a failure, so the listener gets null in the response
        // field.
        listener.onTaskCompleted(result);
    }
}
