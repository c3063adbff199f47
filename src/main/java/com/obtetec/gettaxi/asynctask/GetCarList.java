/*
 * Asks a gateway for the cars near a position within a fleet and returns them as GmapMainBean
 * items. doInBackground posts one JSON envelope. It mixes request data (uuid, app type, fleet ids,
 * GPS, phone) with fixed fields (token, target, type, an empty payload and an empty fleetIdStr).
 * The cars are read from the first object of pkt_json, under rt_carlist. Each car entry is itself
 * a JSON array, and only array entries are kept.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCarList extends AsyncTask<GetCarList.Request, Void, ArrayList<GmapMainBean>> {

    public TaxiApp app;
    public OnTaskCompleted<ArrayList<GmapMainBean>> listener;

    public GetCarList(TaxiApp app, OnTaskCompleted<ArrayList<GmapMainBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public ArrayList<GmapMainBean> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        Request req = params[0];
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", app.uuid);
            json.put("apptype", app.getString(R.string.appTypeNew));
            json.put("group", req.fleetId);
            json.put("businessid", req.bfleetId);
            // gpsx carries the longitude and gpsy the latitude, both as strings. A latitude of
            // 25.03 is sent as "25.03".
            json.put("gpsx", req.longitude);
            json.put("gpsy", req.latitude);
            json.put("class", 0);
            json.put("mid", app.getPhone());
            json.put("devString", "android");
            json.put("phone", app.getPhone());
            json.put("token", "sp_dist_get_carlist_s");
            // Test users send "test" as the version. Everyone else sends "0".
            json.put("version", app.getMemberProfile().isTestUser() ? "test" : "0");
            json.put("payload", "");
            json.put("type", "android");
            json.put("fleetIdStr", "");
            json.put("target", "app2_pkd");

            conn.setUrl("https://wccws.example/redir/get.do/redir");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The body is parsed before the status check, so a non-JSON reply of any status ends
            // in the catch.
            JSONObject jResp = new JSONObject(conn.getResponseData());

            if(conn.getResponseCode()==200){
                ArrayList<GmapMainBean> carList = new ArrayList<>();

                // This chain needs pkt_json to be a non-empty array whose first object holds
                // rt_carlist. If any level is missing, optJSON* yields null and the next call
                // throws, so the listener gets null.
                JSONArray jCarList = jResp.optJSONArray("pkt_json").optJSONObject(0).optJSONArray("rt_carlist");
                for(int i=0; i<jCarList.length(); i++) {
                    // Entries that are not arrays are skipped rather than failing the whole list,
                    // so the result can be shorter than rt_carlist.
                    if(jCarList.optJSONArray(i) != null)
                        carList.add(new GmapMainBean(jCarList.optJSONArray(i)));
                }
                return carList;
            }
            return null;

        } catch (Exception e) {
            Log.e("GetCarList", "car list request failed", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<GmapMainBean> gmapMainBeans) {
        super.onPostExecute(gmapMainBeans);

        if(listener!=null)
            listener.onTaskCompleted(gmapMainBeans);
    }

    public class Request{
        public String fleetId;
        public String bfleetId;
        public String latitude;
        public String longitude;

        /**
         * The coordinates are turned into strings here, so the JSON carries them as strings rather
         * than numbers.
         */
        public Request(String fleetId, String bfleetId, double latitude, double longitude) {
            super();
            this.fleetId = fleetId;
            this.bfleetId = bfleetId;
            this.latitude = String.valueOf(latitude);
            this.longitude = String.valueOf(longitude);
        }

    }
}
