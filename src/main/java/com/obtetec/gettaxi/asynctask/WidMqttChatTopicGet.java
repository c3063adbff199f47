/*
 * Puts the work id and a client id derived from the phone into a "json" query parameter and sends
 * the request. The reply is turned into a Result holding two string lists. onPostExecute calls the
 * listener only for a non-null Result.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the MQTT chat topics (publish and subscribe) of a work. The listener is called only when
 * a result was read; a failed call calls nothing.
 */
public class WidMqttChatTopicGet extends AsyncTask<WidMqttChatTopicGet.Request, Void, WidMqttChatTopicGet.Result> {

    private TaxiApp app;
    private OnTaskCompleted<Result> listener;

    public WidMqttChatTopicGet(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("work_id", params[0].workId);
            // The client id is the phone with a prefix, in the form "user.<phone>".
            json.put("client_id", "user." + app.getPhone());

            // The JSON travels in the query string, encoded by appendQueryParameter, rather than
            // in a request body.
            Uri.Builder ub = Uri.parse("https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widMqttChatTopicGet").buildUpon();
            ub.appendQueryParameter("json", json.toString());
            connection.setUrl(ub.toString());
            connection.send();

            // No status is checked: any JSON object reply produces a Result, which has two empty
            // lists when neither key is present.
            return new Result(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Unlike the other tasks, a failure produces no callback at all, so a caller waiting on
        // the listener must not depend on being called.
        if (listener != null && result != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(workId).
     */
    public class Request {
        private String workId;

        public Request(String workId) {
            this.workId = workId;
        }
    }

    /**
     * Both lists are never null; empty entries are skipped.
     */
    public class Result {
        private ArrayList<String> publish;
        private ArrayList<String> subscribe;

        public Result(JSONObject json) {
            publish = toList(json.optJSONArray("publish"));
            subscribe = toList(json.optJSONArray("subscribe"));
        }

        /**
         * optJSONArray gives null when a key is missing or is not an array, and that becomes an
         * empty list.
         */
        private ArrayList<String> toList(JSONArray array) {
            ArrayList<String> list = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Non-string elements become text through optString; for example, ["a","","b"]
                    // gives [a, b].
                    if (array.optString(i).length() > 0) {
                        list.add(array.optString(i));
                    }
                }
            }
            return list;
        }

        /**
         * Returns the internal list itself, so changes made by the caller show up in this Result.
         */
        public ArrayList<String> getPublish() {
            return publish;
        }

        public ArrayList<String> getSubscribe() {
            return subscribe;
        }
    }
}
