/*
 * Posts the Request's task id and keyword as a JSON body, then parses the reply on the background
 * thread into SigningFareCode objects. onPostExecute hands either the list or null to the listener
 * on the UI thread. Request is an inner class, so it must be created from a task instance, and
 * only params[0] is read.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.bean.SigningFareCode;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the fare codes of a signing task that match a typed keyword ("" for all). The listener
 * gets null on failure or a refused call, otherwise a possibly empty list.
 */
public class SigningFareCodeGet extends AsyncTask<SigningFareCodeGet.Request, Void, ArrayList<SigningFareCode>> {

    /**
     * May be null, in which case the result is computed and then dropped.
     */
    private OnTaskCompleted<ArrayList<SigningFareCode>> listener;

    public SigningFareCodeGet(OnTaskCompleted<ArrayList<SigningFareCode>> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<SigningFareCode> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first Request is used; an empty params array throws, is caught, and yields
            // null.
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("TaskId", request.taskId);
            json.put("Keyword", request.keyword);

            connection.setUrl("https://ap.taxi.example/ebill/FareCodeGet.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // A reply body that does not parse as a JSON object throws, so the listener gets null.
            JSONObject response = new JSONObject(connection.getResponseData());
            // Success requires both Svc and Api_ret to equal 1.
            if (response.getInt("Svc") == 1 && response.getInt("Api_ret") == 1) {
                // If FareCodes is missing, this throws and the listener gets null even though both
                // flags were 1.
                JSONArray array = response.getJSONArray("FareCodes");
                // An empty FareCodes array gives an empty, non-null list, which is different from
                // the null returned on failure.
                ArrayList<SigningFareCode> codes = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    // Entries are not guarded one by one, so an exception on any single entry
                    // discards the whole list and gives null.
                    codes.add(new SigningFareCode(array.getJSONObject(i)));
                }
                return codes;
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // Reached both when a flag is not 1 and after a caught exception, so a refusal looks the
        // same as a failure to the listener.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<SigningFareCode> codes) {
        super.onPostExecute(codes);
        if (listener != null) {
            listener.onTaskCompleted(codes);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(taskId, keyword).
     */
    public class Request {
        private String taskId;
        private String keyword;

        public Request(String taskId, String keyword) {
            this.taskId = taskId;
            this.keyword = keyword;
        }
    }
}
