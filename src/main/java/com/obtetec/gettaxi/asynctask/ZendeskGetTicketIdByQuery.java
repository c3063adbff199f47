package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the help desk for the member's newest open ticket (requested by the member's phone).
 * The listener gets its id, 0 when there is none, or null on any failure.
 */
public class ZendeskGetTicketIdByQuery extends AsyncTask<Void, Void, Integer> {

    private TaxiApp app;
    private OnTaskCompleted<Integer> listener;

    public ZendeskGetTicketIdByQuery(TaxiApp app, OnTaskCompleted<Integer> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            HashMap<String, String> query = new HashMap<>();
            query.put("query", "type:ticket status<solved requester:" + app.getPhone());
            query.put("sort_by", "created_at");
            query.put("sort_order", "desc");
            // true adds the help desk's API authorization.
            connection.get("https://help.taxi.example/api/v2/search.json", query, true);

            JSONArray results = new JSONObject(connection.getResponseData()).getJSONArray("results");
            return results.length() > 0 ? results.getJSONObject(0).getInt("id") : 0;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer ticketId) {
        super.onPostExecute(ticketId);
        if (listener != null) {
            listener.onTaskCompleted(ticketId);
        }
    }
}
