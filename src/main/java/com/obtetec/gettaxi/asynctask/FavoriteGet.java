/*
 * Loads the member's saved favorite places of one type from the placeGps service and delivers them
 * to a listener. doInBackground sends the placeGps_spGetFreqAddr request and checks the status
 * fields. It turns rt_json into FavoriteBean objects via FavoriteBean.initByJsonArray.
 * onPostExecute passes the list on, retrying with an empty list if the listener throws.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteGet extends AsyncTask<String, Void, ArrayList<FavoriteBean>> {
    private OnTaskCompleted<ArrayList<FavoriteBean>> listener;
    private TaxiApp app;

    public FavoriteGet(TaxiApp app, OnTaskCompleted<ArrayList<FavoriteBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<FavoriteBean> doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        // The single String argument is forwarded as the "type" filter of the query.
        String type = params[0];
        try {
            JSONObject req = new JSONObject();
            JSONObject reqJson = new JSONObject();
            reqJson.put("memid", app.getPhone());
            reqJson.put("classId", app.getString(R.string.appTypeNew));
            reqJson.put("type", type);
            req.put("sp_name", "placeGps_spGetFreqAddr");
            req.put("json", reqJson.toString());

            connection.setUrl("https://ap.fleet.example:40068/placeGpsAPI/api/project/doact?json=" + URLEncoder.encode(req.toString(), "UTF-8"));
            connection.send();
            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            // The list is built only when status is "OK" and rt_id is "1". Any other combination
            // falls through to return null without an exception being logged.
            if ("OK".equals(jsonObject.getString("status")) && "1".equals(jsonObject.getString("rt_id"))) {
                JSONArray aryJson = jsonObject.getJSONArray("rt_json");
                return FavoriteBean.initByJsonArray(aryJson);
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        // null therefore means either a failed request or a reply that did not report success.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<FavoriteBean> result) {
        super.onPostExecute(result);
        try {
            // The listener can receive null from doInBackground, so it must handle that case.
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            // If the listener throws while handling the result, it is called a second time with an
            // empty list, so it should tolerate being invoked twice.
            listener.onTaskCompleted(new ArrayList<>());
            CrashUtil.logException(e);
        }
    }
}
