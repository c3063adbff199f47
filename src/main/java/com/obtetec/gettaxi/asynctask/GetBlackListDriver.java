/*
 * Posts the member's phone, OS and app type as one JSON string under the form key json. Each
 * element of the reply's drivers array becomes a History. The task takes no execute arguments. The
 * listener receives the list on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the drivers the member has blacklisted, each as a History of the trip it came from. The
 * listener gets the list (possibly empty), or null when the call or parsing fails.
 */
public class GetBlackListDriver extends AsyncTask<Void, Void, ArrayList<History>> {
    /**
     * Supplies the phone and the app type string for the request.
     */
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<History>> listener;

    public GetBlackListDriver(TaxiApp app, OnTaskCompleted<ArrayList<History>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<History> doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", app.getPhone());
            jsonObject.put("os_type", "android");
            jsonObject.put("source", app.getString(R.string.appTypeNew));
            // The capacity of 1 fits the single json key.
            HashMap<String, String> params2 = new HashMap<>(1);
            params2.put("json", jsonObject.toString());
            connection.setUrl("https://cc.dispatch.example/ccapp/cgi/get.do/getBlackListDriver");
            connection.post(params2);

            // A reply without a drivers array throws here and ends as null.
            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("drivers");
            ArrayList<History> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject driver = array.getJSONObject(i);
                // Missing fields become empty strings through optString. The final flag is true
                // only when call_by_was reads as "1", and a numeric 1 also reads as "1".
                list.add(new History(driver.optString("work_id"),
                        driver.optString("date"),
                        driver.optString("orig"),
                        driver.optString("dest"),
                        driver.optString("driver"),
                        "1".equals(driver.optString("call_by_was"))));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<History> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
