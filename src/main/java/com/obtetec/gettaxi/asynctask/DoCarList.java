/*
 * Fetches the car list for the current member from the tracking service and returns it as beans.
 * The request carries group, phone, uuid, handle and a caller-given command. An empty list stands
 * for every failure, and the result reaches the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class DoCarList extends AsyncTask<String, Void, ArrayList<GmapMainBean>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<GmapMainBean>> listener;

    public DoCarList(TaxiApp app, OnTaskCompleted<ArrayList<GmapMainBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<GmapMainBean> doInBackground(String... params) {
        HttpConnection httpConnection = new HttpConnection();
        JSONObject request = new JSONObject();
        try {
            // params[0] is the command; a missing argument throws inside the try and ends with an
            // empty list.
            String cmd = params[0];
            request.put("group", app.getGroup());
            request.put("phone", app.getPhone());
            request.put("uuid", app.uuid);
            request.put("handle", app.handle);
            request.put("cmd", cmd);
            httpConnection.setUrl("https://ap.dispatch.example:40032/track/get.do/carlist" + "?json=" + request.toString());
            httpConnection.send();
            JSONObject result = new JSONObject(httpConnection.getResponseData());
            String resString = result.getString("res");
            // res is a pipe-separated record, and the pipe is escaped because split takes a regex.
            // For "x|y|1|3|DATA", field 2 is "1" and field 3 is 3, so DATA goes to initCarList. A
            // record with fewer than five fields throws and is logged.
            String[] resArray = resString.split("\\|");
            if ("1".equals(resArray[2]) && Integer.parseInt(resArray[3]) > 0) {
                return GmapMainBean.initCarList(resArray[4]);
            }

        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return new ArrayList<GmapMainBean>();
    }

    @Override
    protected void onPostExecute(ArrayList<GmapMainBean> result) {
        super.onPostExecute(result);
        try {
            // The listener is not null-checked; a null listener or an exception thrown by the
            // listener is caught and logged.
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

}
