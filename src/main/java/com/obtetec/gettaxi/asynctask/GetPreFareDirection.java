/*
 * Fetches the route for a fare that was already estimated. The fare id, passed as the task's first
 * string, goes in the json query parameter of a GET, and the reply's route_api field picks how the
 * route is parsed into a DirectionBean. onPostExecute hands the bean, or null on any exception, to
 * the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * 取得路線
 * 根據車資回傳的fareId取得route information
 *
 */
public class GetPreFareDirection extends AsyncTask<String, Void, DirectionBean> {

    public TaxiApp app;
    public OnTaskCompleted<DirectionBean> listener;

    public GetPreFareDirection(TaxiApp app, OnTaskCompleted<DirectionBean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public DirectionBean doInBackground(String... strings) {
        HttpConnection net = new HttpConnection();

        try{

            String fareId = strings[0];

            JSONObject requestJson = new JSONObject();
            requestJson.put("fareid", fareId);

            Uri.Builder builder = Uri.parse("https://estfare.fleetco.example/estfare/cgi/get.do/getFareInfo").buildUpon();
            builder.appendQueryParameter("json", requestJson.toString());

            net.setUrl(builder.toString());

            net.send();

            JSONObject responseJson = new JSONObject(net.getResponseData());

            // getString throws when route_api is absent, so such a reply is logged and returns
            // null.
            String routeApi = responseJson.getString("route_api");

            switch (routeApi){
                case "google":
                    // Only the first entry of routes is used; an empty routes array throws and
                    // returns null.
                    JSONObject jo = responseJson.getJSONObject("route_api_response").getJSONArray("routes").getJSONObject(0);
                    return DirectionBean.initByGoogleApi(jo);
                case "here":
                // "here" and any unrecognised value both use the Here parser on the whole reply.
                default:
                    return DirectionBean.initByHereApi(responseJson);
            }

        }catch (Exception ex){
            CrashUtil.logException(ex);
        }

        return null;
    }

    @Override
    public void onPostExecute(DirectionBean result) {
        super.onPostExecute(result);

        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }
}
