/*
 * Fetches the tickets the current user can use from the wallet service and reports them to the
 * listener. The user fields sit at the top level of the body here, not under Individual. The reply
 * is parsed into the same three outcomes as the statement task: a successful list of PointRecord,
 * a failed Response with err_msg, or null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDiscountUsableTicket
        extends AsyncTask<Void, Void, GetDiscountUsableTicket.Response> {
    // 折價券API
    private final String API_URI =
            "https://wallet.example/api/v1.1/sd-amount/tickets";

    public OnTaskCompleted<Response> listener;
    public TaxiApp app;

    /**
     * The same shape as the statement task's Response, declared separately. success true comes
     * with a list and an empty errorMsg. success false comes with a null list and the server text.
     */
    public class Response {
        public boolean success;
        public String sn;
        public ArrayList<PointRecord> list;
        public String errorMsg;

        public Response(boolean success, String sn, ArrayList<PointRecord> list, String errorMsg) {
            this.success = success;
            this.sn = sn;
            this.list = list;
            this.errorMsg = errorMsg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getSn() {
            return sn;
        }

        public ArrayList<PointRecord> getList() {
            return list;
        }
    }

    public GetDiscountUsableTicket(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }


    @Override
    public Response doInBackground(Void... voids) {
        HttpConnection connection = new HttpConnection();

        try {

            // The task takes no parameters, since the user is identified only by the app's phone
            // number.
            JSONObject body = new JSONObject();
            body.put("User", this.app.getPhone());
            body.put("UserType", "customer-phone");

            connection.setUrl(API_URI);
            connection.post(body.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Only HTTP 200 is parsed. Any other code returns null without logging.
            if (connection.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(connection.getResponseData());
                JSONArray array = jsonObject.optJSONArray("Tickets");
                // An empty Tickets array gives a successful Response with an empty list, not null,
                // so callers should check the list size rather than treat null as no tickets.
                if (jsonObject.optString("Status").equals("Ok")) {
                    ArrayList<PointRecord> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new PointRecord(array.optJSONObject(i)));
                    }

                    return new Response(true, "", list, "");
                } else if (jsonObject.optString("err_msg") != null && jsonObject.optString("err_msg").length() > 0) {
                    return new Response(false, "",
                            null, jsonObject.optString("err_msg"));
                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    public void onPostExecute(Response result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
