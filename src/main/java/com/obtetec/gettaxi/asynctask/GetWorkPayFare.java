/*
 * Fetches the fare details of one dispatch work from the server on a background thread and hands
 * them to a listener on the main thread. doInBackground builds a JSON request from the work id in
 * args[0] and the user's phone, sends it, and copies selected fields of the first response packet
 * into a map. onPostExecute then delivers that map, or null when any step failed.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetWorkPayFare extends AsyncTask<String, Void, HashMap<String, String>> {
    private TaxiApp app;
    private OnTaskCompleted<HashMap<String, String>> listener;

    public GetWorkPayFare(TaxiApp app, OnTaskCompleted<HashMap<String, String>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... args) {
        String workId;
        HttpConnection connection = new HttpConnection();
        JSONObject obj;

        try {
            // args[0] must hold the work id; an empty args array throws here, and the task then
            // yields null.
            workId = args[0];

            JSONObject json = new JSONObject();

            // 組 Json Request
            json.put("dphwid", workId);
            json.put("target", "app_pkd1");
            json.put("akey", "");
            json.put("mid", app.getPhone());
            json.put("token", "sp_pay_get_charge_dtl_s");
            json.put("version", "");
            json.put("memid", app.getPhone());
            json.put("payload", "");

            Uri.Builder builder = Uri.parse("https://wccws.dispatch.example/redir/get.do/redir").buildUpon();
            // The whole request is URL-encoded into a single json query parameter of the URL, so
            // no separate request body is built.
            builder.appendQueryParameter("json", json.toString());

            connection.setUrl(builder.toString());

            connection.send();

            // Only the first element of the pkt_json array is read. A missing or empty array, or
            // any missing rt_ field below, throws and leads to a null result.
            obj = new JSONObject(connection.getResponseData()).getJSONArray("pkt_json").getJSONObject(0);

            HashMap<String, String> payFareMap = new HashMap<>();

            payFareMap.put("amt", obj.getString("rt_charge_amt"));
            payFareMap.put("mid", obj.getString("rt_mid"));
            payFareMap.put("charge_memo", obj.getString("rt_charge_memo"));
            payFareMap.put("mvpn", obj.getString("rt_mvpn"));
            // work_id is echoed from the input rather than read from the response, so the caller
            // can match the fare to the work it asked about.
            payFareMap.put("work_id", workId);
            payFareMap.put("grpname", obj.getString("rt_grpname"));
            payFareMap.put("carno", obj.getString("rt_carno"));

            return payFareMap;

        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if (listener != null) {
            try {
                // If the listener throws, it is invoked a second time with null, so a listener
                // must tolerate being called twice.
                listener.onTaskCompleted(result);
            } catch (Exception e) {
                listener.onTaskCompleted(null);
            }
        }
    }
}
