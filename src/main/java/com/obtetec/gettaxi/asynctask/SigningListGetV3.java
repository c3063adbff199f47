/*
 * Posts the phone, a fixed cflag, the bill type and the company id as a JSON body. The pkt_json
 * array in the reply is read into PaySigningBean objects, tolerating bad entries one by one.
 * onPostExecute hands the list, or null, to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the signing entries of the current phone, filtered by bill type and company ("" for
 * all). The listener gets null on failure, otherwise a possibly empty list.
 */
public class SigningListGetV3 extends AsyncTask<SigningListGetV3.Request, Void, ArrayList<PaySigningBean>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<PaySigningBean>> listener;

    public SigningListGetV3(TaxiApp app, OnTaskCompleted<ArrayList<PaySigningBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<PaySigningBean> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("tel", app.getPhone());
            // cflag is the constant string "0" on every call; only bill type and company vary.
            json.put("cflag", "0");
            json.put("bill_type", request.billType);
            json.put("ppe_comid", request.companyId);

            connection.setUrl("https://payapi.service.example/ebill/ppe_get_uinfo3.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The json variable is reused for the reply. No status field is checked, so any reply
            // that holds a pkt_json array counts as success.
            json = new JSONObject(connection.getResponseData());
            // If pkt_json is missing or is not an array, this throws and the listener gets null
            // rather than an empty list.
            JSONArray array = json.getJSONArray("pkt_json");

            // For example, three entries with a malformed second one give a two-element list.
            ArrayList<PaySigningBean> signings = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // A malformed entry is logged and skipped.
                try {
                    signings.add(new PaySigningBean(array.getJSONObject(i)));
                } catch (Exception e) {
                    // Logged without the URL or response, unlike the outer catch, and the loop
                    // continues with the next entry.
                    CrashUtil.logException(e);
                }
            }
            return signings;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // Reached only through the outer catch, so null means the request or the reply as a whole
        // failed, never a single entry.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PaySigningBean> signings) {
        super.onPostExecute(signings);
        if (listener != null) {
            listener.onTaskCompleted(signings);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(billType, companyId).
     */
    public class Request {
        private String billType;
        private String companyId;

        public Request(String billType, String companyId) {
            this.billType = billType;
            this.companyId = companyId;
        }
    }
}
