/*
 * Looks up an average rating for a car number. A pipe-separated payload built from a fixed prefix,
 * today's date and the car number is wrapped with the member's phone and sent as the json query
 * parameter of a GET. rt_avgscore from the first pkt_json entry is returned as a string, or null
 * on any exception.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * 取得平均評分
 *
 */
public class GetRating extends AsyncTask<String, Void, String> {

    public TaxiApp app;
    public OnTaskCompleted<String> listener;

    public GetRating(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... strings) {

        HttpConnection net = new HttpConnection();

        try{

            String carNumber = strings[0];

            JSONObject requestJson = new JSONObject();
            requestJson.put("mid", app.getPhone());
            requestJson.put("target", "mem_sqlgw");
            // The date field and the car number are separated by an empty field, giving two pipes
            // in a row.
            requestJson.put("payload", "D048_dphsub_score|sp_sco_get_score_s|" + UiHelper.getNowDate2() + "||" + carNumber);
            requestJson.put("token", "sp_sco_get_score_s");

            Uri.Builder builder = Uri.parse("https://wccws.fleetco.example/redir/get.do/redir").buildUpon();
            builder.appendQueryParameter("json", requestJson.toString());

            net.setUrl(builder.toString());

            net.send();

            JSONObject responseJson = new JSONObject(net.getResponseData());

            // A missing or empty pkt_json, or a missing rt_avgscore, throws and returns null.
            JSONObject jo = responseJson.getJSONArray("pkt_json").getJSONObject(0);

            return jo.getString("rt_avgscore");

        }catch (Exception ex){
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        if(listener!=null){
            // If the listener throws on the result, it is called once more with the fixed string
            // "4"; an exception from that second call is not caught.
            try{
                listener.onTaskCompleted(result);
            }catch (Exception ex){
                listener.onTaskCompleted("4");
            }
        }
    }
}
