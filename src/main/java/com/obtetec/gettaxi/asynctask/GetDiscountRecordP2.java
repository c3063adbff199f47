/*
 * Posts a JSON request for one page of discount statements: the user nested under "Individual",
 * the statement type picked from the tab, and the caller's last serial number as the paging
 * cursor. A 200 reply with status "Ok" yields a successful Response with the parsed statements. A
 * 200 reply with another status but a non-empty "err_msg" yields a failed Response carrying that
 * message. Callers therefore handle three outcomes, namely success, failure with a message, and
 * null, and receive them on the main thread through onPostExecute.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads discount (not discount-ticket) statements for one record tab. The result is null for a
 * non-200 reply, an exception, or a non-"Ok" status without an error message.
 */
public class GetDiscountRecordP2
        extends AsyncTask<GetDiscountRecordP2.Request, Void, GetDiscountRecordP2.Response> {
    private final String API_URI =
            "https://wallet.example/api/v1.1/discount-amount/slip-statement";

    public OnTaskCompleted<Response> listener;
    public TaxiApp app;

    public GetDiscountRecordP2(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public Response doInBackground(Request... requests) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first Request is used; with none this throws, and the task returns null.
            Request request = requests[0];
            JSONObject individual = new JSONObject();
            individual.put("User", this.app.getPhone());
            individual.put("UserType", "customer-phone");
            JSONObject body = new JSONObject();
            body.put("Individual", individual);
            // The not-yet-active tab asks for "pending" statements, every other tab for "valid".
            body.put("StatementType", request.tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_NO_ACTIVE ? "pending" : "valid");
            // querySn is passed through unchanged. A null querySn makes put remove the key, so the
            // body then has no LastSn.
            body.put("LastSn", request.querySn);
            connection.setUrl(API_URI);
            connection.post(body.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The body is parsed only for a 200 reply; any other code skips to null without
            // reading it or logging.
            if (connection.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(connection.getResponseData());
                if (jsonObject.optString("Status").equals("Ok")) {
                    JSONArray array = jsonObject.getJSONArray("Statements");
                    ArrayList<PointRecord> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // optJSONObject is used here, so a non-object entry reaches PointRecord as
                        // null instead of throwing at this line.
                        list.add(new PointRecord(array.optJSONObject(i)));
                    }
                    return new Response(true, "", list, "");
                } else if (jsonObject.optString("err_msg").length() > 0) {
                    return new Response(false, "", null, jsonObject.optString("err_msg"));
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

    /**
     * Inner class, built as task.new Request(lastSn, tab).
     */
    public class Request {
        public String querySn;
        public int tab;

        public Request(String querySn, int tab) {
            this.querySn = querySn;
            this.tab = tab;
        }
    }

    /**
     * sn is always "" in the responses built here.
     */
    public class Response {
        public boolean success;
        public String sn;
        /**
         * Null when success is false.
         */
        public ArrayList<PointRecord> list;
        /**
         * "" on success. It has no getter, so callers read the public field.
         */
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
}
