/*
 * Retrieves the payment signing records for the current phone, filtered by a bill type and company
 * id, and passes them to a listener as PaySigningBean objects. The caller executes the task with
 * one Request. doInBackground posts a JSON body and reads the "pkt_json" array. onPostExecute then
 * delivers the list on the UI thread, or null when the call or the outer parsing failed.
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

public class GetSigningListV2 extends AsyncTask<GetSigningListV2.Request, Void, ArrayList<PaySigningBean>> {
    public class Request {
        private String billType, companyId;

        public Request(String billType, String companyId) {
            this.billType = billType;
            this.companyId = companyId;
        }
    }

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<PaySigningBean>> listener;

    public GetSigningListV2(TaxiApp app, OnTaskCompleted<ArrayList<PaySigningBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<PaySigningBean> doInBackground(Request... params) {
        // At least one Request must be passed to execute. This read sits outside the try, so an
        // empty params array throws instead of yielding null.
        Request request = params[0];
        try {
            JSONObject json = new JSONObject();
            json.put("tel", app.getPhone());
            json.put("cflag", "0");
            json.put("bill_type", request.billType);
            json.put("ppe_comid", request.companyId);

            HttpConnection connection = new HttpConnection();
            connection.setUrl("https://payapi.service.example/ebill/ppe_get_uinfo2.php");
            // The request fields go in a JSON body sent with the JSON media type, not as form or
            // query parameters.
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            json = new JSONObject(connection.getResponseData());
            JSONArray array = json.getJSONArray("pkt_json");

            ArrayList<PaySigningBean> signings = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each element is parsed on its own, so a malformed entry is logged and skipped
                // while the rest are kept, and the list can be shorter than the array.
                try {
                    signings.add(new PaySigningBean(array.getJSONObject(i)));
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }

            return signings;

        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<PaySigningBean> signings) {
        super.onPostExecute(signings);
        if (listener != null) {
            listener.onTaskCompleted(signings);
        }
    }
}
