/*
 * Sends one GET to a payment gateway redirect endpoint with a JSON envelope in the "json" query
 * parameter, and returns the reply body as a raw JSONObject without picking any fields. Reading
 * the invited phones, the count and the hints is left to the listener, which onPostExecute calls
 * on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Fetches the member's completed invitations (the invited phones, their count and the hint
 * texts). The listener gets the parsed reply, or null when the call or parsing fails.
 */
public class GetRecomSuccessList extends AsyncTask<Void, Void, JSONObject> {
    private TaxiApp app;
    private OnTaskCompleted<JSONObject> listener;

    public GetRecomSuccessList(TaxiApp app, OnTaskCompleted<JSONObject> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw");
            // The payload is pipe-joined as action|app type|phone, e.g.
            // "get_recomm_success_list|<appType>|<phone>". The same action name is also sent as
            // "token".
            json.put("payload", "get_recomm_success_list|" + app.getString(R.string.appTypeNew) + "|" + app.getPhone());
            json.put("token", "get_recomm_success_list");

            Uri.Builder builder = Uri.parse("https://paygw.service.example/redir/get.do/redir").buildUpon();
            // appendQueryParameter URL-encodes the JSON text, so its quotes, braces and pipes
            // survive in the query string.
            builder.appendQueryParameter("json", json.toString());
            httpConnection.setUrl(builder.toString());
            httpConnection.send();

            // Any body that parses is returned, whatever the HTTP status, so error replies also
            // reach the listener as JSON.
            return new JSONObject(httpConnection.getResponseData());
        } catch (Exception e) {
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
