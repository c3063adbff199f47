/*
 * Loads prepaid transaction records for a company id and reports them as a Response. params are
 * the company id, a query serial number and a record type. The form post adds the user's phone and
 * app details. On success the reply gives the record list, a record serial number and the current
 * balance. Errors are logged with URL and reply and give null to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointRecord;
import com.obtetec.gettaxi.mPoint.ActivityPointRecord;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPrepayPpeRecord extends AsyncTask<String, Void, GetPrepayPpeRecord.Response> {
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public GetPrepayPpeRecord(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            String comid = params[0];
            // params must have at least three entries; fewer throws here and ends in a null
            // result.
            String querySn = params[1];
            String type = params[2];
            HashMap<String, String> map = new HashMap<>(4);
            map.put("memid", app.getPhone());
            map.put("comid", comid);
            map.put("OSType", "android");
            map.put("appId", app.getString(R.string.appTypeNew));
            map.put("appVer", app.getVersionName());
            map.put("query_sn", querySn);
            // record_type "booking" is sent only when the company id equals the user's own phone
            // and the type is the not-active discount record type. Otherwise the field is omitted.
            if (comid.equals(app.getPhone()) &&
                    type.equals(ActivityPointRecord.discount_record_type_notActive)) {
                map.put("record_type", "booking");
            }

            connection.setUrl("https://mpoint.cabline.example/MPoint/1.0.0t/GetPpeTransRecords.ashx");
            connection.post(map);
            JSONObject object = new JSONObject(connection.getResponseData());
            // err_msg is required. If it is missing, getString throws and the result is null.
            String msg = object.getString("err_msg");

            // Success is signalled by err_msg holding the literal text "null". Any other text,
            // including "", is treated as an error message. For example, "null" gives a record
            // list, while "" gives a failed Response whose msg is "".
            if (msg.length() != 0 && msg.equals("null")) {
                // record_sn defaults to "" and ppe_balance to 0, but trans_records must be
                // present.
                String sn = object.optString("record_sn", "");
                int balance = object.optInt("ppe_balance", 0);
                JSONArray array = object.getJSONArray("trans_records");
                // Presized to the array length. Records keep the server's order.
                ArrayList<MPointRecord> list = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(new MPointRecord(array.getJSONObject(i)));
                }
                return new Response(true, sn, list, null, balance);
            } else {
                return new Response(false, "", null, msg, 0);
            }
        } catch (Exception exception) {
            CrashUtil.logException(exception, "url", connection.getUrl(), "response", connection.getResponseData());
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

    /**
     * Result holder read by the listener. On success the list is set and msg is null. On failure
     * the list is null, sn is "", balance is 0, and msg holds the server text.
     */
    public class Response {
        private boolean success;
        private String sn;
        private ArrayList<MPointRecord> list;
        private String msg;
        private int balance;

        public Response(boolean success, String sn, ArrayList<MPointRecord> list, String msg, int balance) {
            this.success = success;
            this.sn = sn;
            this.list = list;
            this.msg = msg;
            this.balance = balance;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getSn() {
            return sn;
        }

        public ArrayList<MPointRecord> getList() {
            return list;
        }

        public String getMsg() {
            return msg;
        }

        public int getBalance() {
            return balance;
        }
    }
}
