/*
 * Posts a JSON body with the company id under "ppe_comid" and parses the "pkt_json" array of the
 * reply into SigningTaxCinfo objects on the worker thread. onPostExecute passes the list, or null,
 * to the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.bean.SigningTaxCinfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the signing companies registered under one company (tax) id. The listener gets the
 * list (possibly empty), or null when the call or parsing fails.
 */
public class GetSigningTaxCinfo extends AsyncTask<GetSigningTaxCinfo.Request, Void, ArrayList<SigningTaxCinfo>> {
    private OnTaskCompleted<ArrayList<SigningTaxCinfo>> listener;

    public GetSigningTaxCinfo(OnTaskCompleted<ArrayList<SigningTaxCinfo>> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<SigningTaxCinfo> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            // Only the first Request is read. A null company id makes put drop the key, leaving an
            // empty JSON body.
            json.put("ppe_comid", params[0].companyId);

            connection.setUrl("https://payapi.service.example/ebill/ppe_get_tax_cinfo.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The HTTP status is not checked. A reply without a "pkt_json" array throws and gives
            // null, not an empty list.
            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("pkt_json");
            ArrayList<SigningTaxCinfo> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new SigningTaxCinfo(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
            // The null return sits inside the catch, so the try block returns only a parsed list.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SigningTaxCinfo> list) {
        super.onPostExecute(list);
        if (listener != null) {
            listener.onTaskCompleted(list);
        }
    }

    /**
     * Inner class, built as task.new Request(companyId).
     */
    public class Request {
        private String companyId;

        public Request(String companyId) {
            this.companyId = companyId;
        }
    }
}
