/*
 * Removes one rider number from a signing account's rider list by posting a DEL command to the
 * rider-info service, then parses the reply into a Response for the listener. The body carries the
 * company id, account id and rider number from the first three strings, plus the user's phone. Any
 * exception yields a null Response.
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

public class SigningCarpoolDelete extends BaseAsyncTask<String, Void, SigningCarpoolDelete.Response> {

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public SigningCarpoolDelete(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... p) {
        try {
            // Expects at least three strings, in the order company id, account id, rider number;
            // fewer throw and the listener gets null.
            String ppeComid = p[0];
            String ppeId = p[1];
            String deleteNumber = p[2];

            JSONObject json = new JSONObject();
            json.put("Cmd", "DEL");
            json.put("PpeComid", ppeComid);
            json.put("MainTel", app.getPhone());
            json.put("PpeId", ppeId);
            json.put("RiderTel", deleteNumber);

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

        /**
         * The reply counts as successful only when Svc and Api_ret are both 1. Msg is required in
         * every case, so a reply without it becomes a null result.
         */
        public Response(JSONObject response) throws JSONException {
            success = response.getInt("Svc") == 1
                    && response.getInt("Api_ret") == 1;
            msg = response.getString("Msg");

            if (success) {
                JSONArray ridersInfo = response.getJSONArray("RidersInfo");

                // On success, the list holds each RidersInfo entry's RiderTel in reply order; an
                // entry without RiderTel throws.
                riderList = new ArrayList<>(ridersInfo.length());
                for (int i = 0; i < ridersInfo.length(); i++) {
                    riderList.add(ridersInfo.getJSONObject(i).getString("RiderTel"));
                }
                // Left at 0 when the reply fails, and set to -2 when a successful reply omits
                // CurrentQuotaAdded.
                quotaCount = response.optInt("CurrentQuotaAdded", -2);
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

        public int getQuotaCount() {
            return quotaCount;
        }
    }

}
