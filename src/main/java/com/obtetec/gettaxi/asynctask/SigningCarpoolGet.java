/*
 * Queries a signing account's rider list with a QRY command and turns the reply into a Response
 * for the listener. Besides the rider numbers and quota count, the Response reports the task id,
 * billing method and optional quota stored for this account. Any exception while posting or
 * parsing yields a null Response.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigningCarpoolGet extends BaseAsyncTask<String, Void, SigningCarpoolGet.Response> {

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public SigningCarpoolGet(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... p) {
        try {
            // Only the first two strings are read, as company id and account id.
            String ppeComid = p[0];
            String ppeId = p[1];

            JSONObject json = new JSONObject();
            json.put("Cmd", "QRY");
            json.put("PpeComid", ppeComid);
            json.put("MainTel", app.getPhone());
            json.put("PpeId", ppeId);

            HttpConnection connection = new HttpConnection();
            connection.setUrl("https://ap.taxi.example/ebill/RiderInfo.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());
            return new Response(response);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onTaskCompleted(response);
        }
    }

    public class Response {

        private boolean success;
        private String msg;
        private ArrayList<String> riderList;
        private int quotaCount;
        private int taskId;
        private int method;

        private Integer quota;

        public Response(JSONObject response) throws JSONException {
            // Both Svc and Api_ret must equal 1; a missing Svc, Api_ret or Msg throws and ends the
            // task with null.
            success = response.getInt("Svc") == 1
                    && response.getInt("Api_ret") == 1;
            msg = response.getString("Msg");

            if (success) {
                JSONArray ridersInfo = response.getJSONArray("RidersInfo");

                riderList = new ArrayList<>(ridersInfo.length());
                for (int i = 0; i < ridersInfo.length(); i++) {
                    riderList.add(ridersInfo.getJSONObject(i).getString("RiderTel"));
                }
                // The defaults tell a missing value apart from a failed reply: quotaCount is -2
                // and taskId is -1 when absent, and both stay 0 when the reply failed.
                quotaCount = response.optInt("CurrentQuotaAdded", -2);
                taskId = response.optInt("MainTaskId", -1);

                String meterFare = response.optString("MainMeterFare");
                String fixFare = response.optString("MainFixFare");

                // Method mirrors the billing codes sent by SigningCarpoolAdd: 0 for meter fare, 1
                // for fixed fare, -1 for neither. Meter fare wins if both flags are "Y".
                if ("Y".equals(meterFare)) {
                    method = 0;
                } else if ("Y".equals(fixFare)) {
                    method = 1;
                } else {
                    method = -1;
                }
            }

            // Read whether or not the reply succeeded. quota stays null when MainQuota is absent
            // or not a number, so null means no value and differs from 0.
            try {
                quota = response.getInt("MainQuota");
            } catch (Exception e) {
                // MainQuota is optional; quota stays null when absent
            }
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public ArrayList<String> getRiderList() {
            return riderList;
        }

        public Integer getQuota() {
            return quota;
        }

        public int getQuotaCount() {
            return quotaCount;
        }

        public int getTaskId() {
            return taskId;
        }

        public int getMethod() {
            return method;
        }
    }

}
