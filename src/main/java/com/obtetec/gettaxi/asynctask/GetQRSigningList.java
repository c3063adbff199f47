/*
 * Posts the phone and app id as a JSON body to the e-bill list endpoint and parses the "pkt_json"
 * array of the reply into QRSigningItem objects on the worker thread. The listener is called from
 * onPostExecute on the main thread with the list, or null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.QRSigningItem;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the member's usable signing bills obtained through e-bill QR codes (DoEBillRedeem). The
 * listener gets a possibly empty list, or null when the call or parsing fails.
 */
public class GetQRSigningList extends AsyncTask<Void, Void, ArrayList<QRSigningItem>> {
    /**
     * Supplies the phone and the app type string that doInBackground reads on the worker thread.
     */
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<QRSigningItem>> listener;

    public GetQRSigningList(TaxiApp app, OnTaskCompleted<ArrayList<QRSigningItem>> listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * Takes no parameters; every request value comes from app.
     */
    @Override
    protected ArrayList<QRSigningItem> doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("tel", app.getPhone());
            json.put("appId", app.getString(R.string.appTypeNew));

            connection.setUrl("https://payapi.service.example/ebill/ebqr_list.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The HTTP status isn't checked. A missing or non-array "pkt_json" throws, so an error
            // reply gives null rather than an empty list.
            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("pkt_json");
            ArrayList<QRSigningItem> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new QRSigningItem(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<QRSigningItem> list) {
        super.onPostExecute(list);
        if (listener != null) {
            listener.onTaskCompleted(list);
        }
    }
}
