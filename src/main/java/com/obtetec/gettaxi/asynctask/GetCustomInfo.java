/*
 * Fetches customer info for the current member by posting a JSON command wrapped in a single form
 * field named json. The message carries the phone as memid, the app type, the version name and the
 * caller's cmd. Success is decided by the status_code field inside the reply, not by the HTTP
 * status. Only status_code 100 produces a CustomInfo for the listener; every other case gives
 * null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.CustomInfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetCustomInfo extends AsyncTask<GetCustomInfo.Request, Void, CustomInfo> {

    public TaxiApp app;
    public OnTaskCompleted<CustomInfo> listener;

    public GetCustomInfo(TaxiApp app, OnTaskCompleted<CustomInfo> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public CustomInfo doInBackground(Request... params) {
        Request req = params[0];
        HttpConnection conn = new HttpConnection();

        try {
            JSONObject jMsg = new JSONObject();
            jMsg.put("memid", app.getPhone());
            jMsg.put("appId", app.getString(R.string.appTypeNew));
            jMsg.put("appVer", app.getVersionName());
            jMsg.put("cmd", req.cmd);

            HashMap<String, String> map = new HashMap<>(1);
            // The whole JSON message travels as one string value under the json key, so the server
            // receives it as text.
            map.put("json", jMsg.toString());

            conn.setUrl("https://custapp.example/ReferDef/CustInfo.ashx");
            conn.post(map);

            JSONObject json = new JSONObject(conn.getResponseData());
            // optInt falls back to -1 when status_code is missing or not numeric, so such replies
            // fail the check like any other value.
            if(json.optInt("status_code", -1)==100)
                return new CustomInfo(json);

            return null;
        } catch (Exception e) {
            // Logs the URL and raw response with the exception. The listener receives null.
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    public void onPostExecute(CustomInfo customInfo) {
        super.onPostExecute(customInfo);

        if(listener!=null)
            listener.onTaskCompleted(customInfo);
    }

    public class Request{
        public String cmd;

        public Request(String cmd) {
            super();
            this.cmd = cmd;
        }
    }
}
