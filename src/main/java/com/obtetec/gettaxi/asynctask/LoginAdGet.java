/*
 * Fetches the login advertisement pictures for this app and returns them to a listener as LoginAd
 * objects. The app id is posted as a single form field, and each element of the reply's data array
 * is turned into a LoginAd. onPostExecute delivers the list, or null when the request or the
 * top-level parse failed.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.LoginAd;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登入廣告
 */
public class LoginAdGet extends BaseAsyncTask<Void, Void, ArrayList<LoginAd>> {
    private OnTaskCompleted<ArrayList<LoginAd>> listener;
    private TaxiApp app;

    public LoginAdGet(TaxiApp app, OnTaskCompleted<ArrayList<LoginAd>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<LoginAd> doInBackground(Void... params) {
        try {
            // A capacity of 1 matches the single form field put in the map.
            HashMap<String, String> paramMap = new HashMap<>(1);
            paramMap.put("appId", app.getString(R.string.appTypeNew));

            HttpConnection connection = new HttpConnection();
            connection.setUrl("http://ad.dispatch.example/taxi/queryfestivalpicall2");
            connection.post(paramMap);

            JSONObject object = new JSONObject(connection.getResponseData());
            ArrayList<LoginAd> list;
            // A reply without a data array throws here, so the result is null rather than an empty
            // list.
            JSONArray array = object.getJSONArray("data");
            list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each item is parsed on its own, so a malformed entry is logged and skipped while
                // the others are kept. An empty data array gives an empty list, not null.
                try {
                    LoginAd loginAd = new LoginAd(array.getJSONObject(i));
                    list.add(loginAd);
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<LoginAd> result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
