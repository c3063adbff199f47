/*
 * Sends an ADD command for a signing account's rider list to the rider-info service and returns
 * the parsed reply. The caller passes six positional strings. The task adds the user's phone and,
 * when it is known, the current location, then posts the body and wraps the reply in a Response,
 * which the listener gets in onPostExecute. Any exception, from building the body to parsing the
 * reply, ends with a null Response.
 */
package com.obtetec.gettaxi.asynctask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigningCarpoolAdd extends BaseAsyncTask<String, Void, SigningCarpoolAdd.Response> {

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public SigningCarpoolAdd(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... p) {
        try {
            // Positions are fixed: company id, account id, quota, QR data, task id, billing mode.
            // Fewer than six strings throw and give null.
            String ppeComid = p[0];
            String ppeId = p[1];
            String quotaSetting = p[2];
            String qrData = p[3];

            String taskId = p[4];
            String billingMode = p[5];

            LatLng position = LocationUtil.getCurrentLatLng(app);

            JSONObject json = new JSONObject();
            json.put("Cmd", "ADD");
            json.put("PpeComid", ppeComid);
            json.put("MainTel", app.getPhone());
            json.put("PpeId", ppeId);
            // The quota must be a decimal integer string such as "3"; anything else throws
            // NumberFormatException and the task returns null.
            json.put("MainQuota", Integer.valueOf(quotaSetting));
            if (qrData != null) {
                json.put("QrData", qrData);
            }

            // Fare flags are sent only with a task id, and in that case billingMode must be
            // non-null. A value other than "0" or "1" sends both flags as "N".
            if (taskId != null) {
                json.put("TaskId", taskId);

                // billing mode: 0 = meter fare, 1 = fixed fare
                json.put("MeterFare", billingMode.equals(String.valueOf(0)) ? "Y" : "N");
                json.put("FixFare", billingMode.equals(String.valueOf(1)) ? "Y" : "N");
            }

            // Coordinates go out with six decimals, so a latitude of 25.0330 becomes "25.033000";
            // without a known position both keys are left out.
            if (position != null) {
                json.put("MainLati", String.format(Locale.TAIWAN, "%.6f", position.latitude));
                json.put("MainLong", String.format(Locale.TAIWAN, "%.6f", position.longitude));
            }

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

        public Response(JSONObject response) throws JSONException {
            // Success needs both Svc and Api_ret equal to 1. A missing key or a missing Msg
            // throws, which the task turns into a null result.
            success = response.getInt("Svc") == 1
                    && response.getInt("Api_ret") == 1;
            msg = response.getString("Msg");

            if (success) {
                JSONArray ridersInfo = response.getJSONArray("RidersInfo");

                riderList = new ArrayList<>(ridersInfo.length());
                for (int i = 0; i < ridersInfo.length(); i++) {
                    riderList.add(ridersInfo.getJSONObject(i).getString("RiderTel"));
                }
                // The rider list and count are set only on success, leaving riderList null and
                // quotaCount 0 otherwise; a successful reply without CurrentQuotaAdded gives -2.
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
