/*
 * Sends the member's answer for a work id to the chat service as one GET request on a background
 * thread, then passes the reply to a listener on the UI thread. The request object carries the
 * work id, the member's client id and the sender's client id, URL-encoded into the json query
 * parameter. Any failure is logged and becomes a null response, which the listener still receives,
 * wrapped in a ChatAnsResult together with the wid.
 */
package com.obtetec.gettaxi.chatting.api;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatAnsResult;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DoChatAnswer extends AsyncTask<String, Void, String> {
    OnTaskCompleted<ChatAnsResult> listener;

    private String mWid;
    private String mFromClientId;

    public DoChatAnswer(String wid, String fromClientId, OnTaskCompleted listener) throws JSONException {
        mFromClientId = fromClientId;
        mWid = wid;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpConnection connection = new HttpConnection();

        try {
            String baseString = "https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widChatAnswer?json=" + URLEncoder.encode(this.buildRequestJson().toString(), "UTF-8");
            connection.setUrl(baseString);
            connection.send();

            // Parsing and re-serialising the reply makes a body that is not a JSON object throw
            // here, so it ends as a null result instead of reaching the listener as text.
            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            return jsonObject.toString();

        } catch (Exception exception) {
            CrashUtil.logException(exception);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        ChatAnsResult result = new ChatAnsResult();
        result.set_response(response);
        result.set_wid(mWid);
        // Called even after a failure, so listeners must handle a null response.
        listener.onTaskCompleted(result);
    }

    private JSONObject buildRequestJson() throws JSONException {
        // The client id is "user." followed by the member's phone number; for example, phone 12345
        // gives user.12345.
        String member = "user." + ((TaxiApp)TaxiApp.getAppContext()).getMemberProfile().getPhone();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("work_id", mWid);
        jsonObject.put("client_id",member);
        jsonObject.put("from_client_id", mFromClientId);
        return jsonObject;
    }
}
