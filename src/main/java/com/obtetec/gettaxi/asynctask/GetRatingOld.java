/*
 * Fetches an average score for an id through the gateway's redirect endpoint and passes it as text
 * to an OnTaskCompletedOld listener. A JSON command is built and URL-encoded into the "json" query
 * parameter of TaxiApp.url0[0] plus "/redir", then posted. The score is read from the first
 * element of the packet array in the reply. Any failure gives the default "4".
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GetRatingOld extends AsyncTask<String, Void, String> {
    private TaxiApp mCtx;
    private FragmentActivity activity;
    private OnTaskCompletedOld listener;

    public GetRatingOld(FragmentActivity activity, OnTaskCompletedOld listener) {
        this.activity = activity;
        this.listener = listener;
        // The activity's application context is cast to TaxiApp to read the phone number and send
        // requests.
        mCtx = (TaxiApp) activity.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");
        String id = params[0];
        JSONStringer stringer = new JSONStringer();
        String score = null;
        try {
            // The payload is one pipe-separated string: two fixed fields, the current date, an
            // empty field and the id.
            stringer.object()
                    .key("mid").value(mCtx.getPhone())
                    .key("target").value("mem_sqlgw")
                    .key("payload").value("D048_dphsub_score|sp_sco_get_score_s|" + UiHelper.getNowDate2() + "||" + id)
                    .key("token").value("sp_sco_get_score_s")
                    .endObject();
            // The whole command travels in the URL, encoded as UTF-8.
            String url = TaxiApp.url0[0] + "/redir?json=" + URLEncoder.encode(stringer.toString(), "UTF-8");
            HttpsURLConnection_POST post = new HttpsURLConnection_POST(mCtx, url, null);
            post.setTimeout(30000);
            String response = post.sendHttpURLConnectionPOST();
            JSONObject responseObject = new JSONObject(response);
            // pkt_json holds JSON array text as a string, so it is parsed a second time. Only
            // element 0 is used, and an empty array throws and falls back to "4".
            String packet = responseObject.getString("pkt_json");
            JSONArray packetArray = new JSONArray(packet);
            JSONObject first = packetArray.getJSONObject(0);
            score = first.getString("rt_avgscore");
        } catch (Exception exception) {
            // 失敗時使用預設分數
            score = "4";
        }
        return score;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // If the listener throws, it is called a second time with "4", so one run can notify
            // it twice.
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            listener.onTaskCompleted("4");
        }
    }
}
