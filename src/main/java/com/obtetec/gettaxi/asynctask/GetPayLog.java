/*
 * Fetches the member's stored-value credit log. doInBackground builds a JSON request from the
 * app's group, phone, uuid, handle and app type, sends it as the json query parameter of a GET,
 * and parses the pkt_o array into CreditLogBean objects. The raw status is written to the member
 * profile before it is checked. onPostExecute hands the list, or null on any failure, to the
 * listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.CreditLogBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 儲值金額紀錄
 */
public class GetPayLog extends AsyncTask<Void, Void, ArrayList<CreditLogBean>> {

    public TaxiApp app;
    public OnTaskCompleted<ArrayList<CreditLogBean>> listener;

    public GetPayLog(TaxiApp app, OnTaskCompleted<ArrayList<CreditLogBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public ArrayList<CreditLogBean> doInBackground(Void... voids) {

        HttpConnection net = new HttpConnection();

        try{
            JSONObject requestJson = new JSONObject();
            requestJson.put("group", app.getGroup());
            requestJson.put("phone", app.getPhone());
            requestJson.put("uuid", app.getUuid());
            requestJson.put("handle", app.getHandle());
            requestJson.put("source", app.getString(R.string.appTypeNew));

            Uri.Builder builder = Uri.parse("https://paygw.fleetco.example/paygw.20141020/act.do/credit_log").buildUpon();
            builder.appendQueryParameter("json", requestJson.toString());

            net.setUrl(builder.toString());
            net.send();

            JSONObject responseJson = new JSONObject(net.getResponseData());

            // The profile gets the last status whether or not the call succeeds, and an empty
            // string when the field is absent.
            app.getMemberProfile().setGetPayLogError(responseJson.optString("status", ""));

            // Both fields must match exactly, so "ok" fails. getString throws when either field is
            // missing, which lands in the outer catch and returns null.
            if(("OK".equals(responseJson.getString("status")))
                    && ("1".equals(responseJson.getString("available")))){

                JSONArray jaLogs = responseJson.getJSONArray("pkt_o");
                final int amount = jaLogs.length();
                final ArrayList<CreditLogBean> beans = new ArrayList<>(amount);

                // Each entry must itself be a JSON array. A bad entry is logged with its index and
                // the whole array, then skipped, so two good rows out of three give a list of two.
                // An empty pkt_o gives an empty list, not null.
                for (int i = 0; i < amount; i++) {
                    try {
                        CreditLogBean logBean = new CreditLogBean(jaLogs.getJSONArray(i));
                        beans.add(logBean);
                    } catch (Exception e) {
                        CrashUtil.logException(e, "init", String.format(Locale.TAIWAN, "index: %d\n%s", i, jaLogs.toString()));
                    }
                }

                return beans;
            }
        }catch (Exception ex){
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    public void onPostExecute(ArrayList<CreditLogBean> result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }
}
