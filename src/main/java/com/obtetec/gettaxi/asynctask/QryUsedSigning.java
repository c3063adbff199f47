/*
 * Fetches the member's detail records from the payment gateway and turns each returned element
 * into a PayUsedSigningBean for the listener. The request nests a second JSON text, built by
 * setPayLoad, inside the "payload" string after a "ppe_qry_detailV2|" prefix. A missing or
 * non-array "pkt_json", or any transport error, gives null. A single bad element is logged and
 * skipped.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayUsedSigningBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QryUsedSigning extends AsyncTask<String, Void, ArrayList<PayUsedSigningBean>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<PayUsedSigningBean>> listener;

    public QryUsedSigning(TaxiApp app, OnTaskCompleted<ArrayList<PayUsedSigningBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<PayUsedSigningBean> doInBackground(String... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw_b64");
            // With phone 12345 the payload becomes ppe_qry_detailV2|{"ppe_comid":"",
            // "tel":"12345","day":60}.
            json.put("payload", String.format("ppe_qry_detailV2|%s", setPayLoad()));
            json.put("token", "ppe_qry_detail");
            Uri.Builder ub = Uri.parse("https://paygw.cabapp.example/redir/get.do/redir").buildUpon();
            ub.appendQueryParameter("json", json.toString());
            conn.setUrl(ub.toString());
            conn.send();
            json = new JSONObject(conn.getResponseData());

            JSONArray pkt = json.getJSONArray("pkt_json");
            int size = pkt.length();
            ArrayList<PayUsedSigningBean> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                try {
                    // Elements that fail to parse are skipped, so the list can be shorter than
                    // pkt_json, and it is empty when pkt_json is empty.
                    result.add(new PayUsedSigningBean(pkt.getJSONObject(i)));
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
            return result;
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PayUsedSigningBean> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Built by string concatenation rather than a JSON library. The phone text is inserted
     * unchanged between quotes, and ppe_comid is always sent empty.
     */
    private String setPayLoad() {
        return "{\"ppe_comid\":\"\"," +
                " \"tel\":\"" + app.getPhone() + "\",\"day\":60}";
    }
}
