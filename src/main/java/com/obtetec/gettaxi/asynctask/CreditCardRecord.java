/*
 * The date, ec id and pay id are wrapped as a JSON string in a single json form parameter and sent
 * from a background thread. The reply becomes a Result holding a status, the card's last four
 * digits and a message. Callers must tell a null Result, meaning the request or the parse failed,
 * apart from a parsed Result whose status is not 0. The listener receives it on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Looks up the credit card transaction record of one payment (date, ec id and pay id). The
 * listener gets the parsed record, or null when the call or parsing fails.
 */
public class CreditCardRecord extends AsyncTask<CreditCardRecord.Request, Void, CreditCardRecord.Result> {
    private OnTaskCompleted<Result> listener;

    public CreditCardRecord(OnTaskCompleted<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("Date", request.date);
            json.put("Ec_id", request.ecId);
            json.put("Pay_id", request.payId);
            HashMap<String, String> httpParams = new HashMap<>(1);
            httpParams.put("json", json.toString());

            connection.setUrl("https://payapi.dispatch.example/DirectPay/cardrecord.php");
            connection.send(httpParams);
            // The reply must be a JSON object; anything else throws, is logged, and makes the
            // result null.
            return new Result(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        // This is reached only after an exception has been caught and logged.
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private String date;
        private String ecId;
        private String payId;

        /**
         * date is "yyyy-MM-dd".
         */
        public Request(String date, String ecId, String payId) {
            this.date = date;
            this.ecId = ecId;
            this.payId = payId;
        }
    }

    /**
     * Record status 0 is a successful charge. A missing status reads as -1, text fields as "".
     */
    public class Result {
        private int recordStatus;
        private String lastFour;
        private String msg;

        public Result(JSONObject json) {
            // optInt also converts numeric text, so "0" counts as 0. A non-numeric value falls
            // back to -1, the same as a missing one.
            recordStatus = json.optInt("Record_status", -1);
            lastFour = json.optString("Last_four");
            msg = json.optString("Msg");
        }

        public int getRecordStatus() {
            return recordStatus;
        }

        public String getLastFour() {
            return lastFour;
        }

        public String getMsg() {
            return msg;
        }
    }
}
