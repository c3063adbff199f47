/*
 * Confirms a payment binding with the payment API and returns the bound token details.
 * doInBackground reads the first Request, posts memberId and intentId as a JSON body and parses
 * the reply into a Result. The Result carries the status fields plus the payment token, method,
 * masked info and bound date. onPostExecute passes it, or null on any failure, to an optional
 * listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EZPayConfirmBinding extends AsyncTask<EZPayConfirmBinding.Request, Void, EZPayConfirmBinding.Result> {
    private OnTaskCompleted<Result> listener;

    public EZPayConfirmBinding(OnTaskCompleted<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... datas) {
        HttpConnection conn = new HttpConnection();
        try {
            // Only the first Request is used; calling execute with none throws inside the try and
            // gives null.
            Request request = datas[0];
            JSONObject params = new JSONObject();
            params.put("memberId", request.memberId);
            params.put("intentId", request.intentId);
            conn.setUrl("https://payapi.taxi-backend.example/ezpay/confirmBinding.php");
            conn.post(params.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject data = new JSONObject(conn.getResponseData());
            return new Result(data);
        } catch (Exception ex) {
            // Logs the URL and raw reply with the exception before the listener receives null.
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (null != listener) listener.onTaskCompleted(result);
    }

    /**
     * Inner and non-static, like Result, so it is built through a task instance, for example
     * task.new Request(memberId, intentId).
     */
    public class Request {
        private String memberId;
        private String intentId;

        public Request(String memberId, String intentId) {
            this.memberId = memberId;
            this.intentId = intentId;
        }
    }

    public class Result {
        private int svc;
        private int apiRet;
        private String status;
        private String msg;
        private String paymentToken;
        private String paymentMethod;
        private String paymentMethodMaskInfo;
        private String paymentTokenBoundDate;

        /**
         * All eight keys are required. A reply that carries Svc and Status but lacks, say,
         * paymentToken throws here, and the task reports null instead of the server's status.
         */
        public Result(JSONObject json) throws JSONException {
            this.svc = json.getInt("Svc");
            this.apiRet = json.getInt("Api_ret");
            this.status = json.getString("Status");
            this.msg = json.getString("Msg");
            this.paymentToken = json.getString("paymentToken");
            this.paymentMethod = json.getString("paymentMethod");
            this.paymentMethodMaskInfo = json.getString("paymentMethodMaskInfo");
            this.paymentTokenBoundDate = json.getString("paymentTokenBoundDate");
        }

        public int getSvc() {
            return svc;
        }

        public int getApiRet() {
            return apiRet;
        }

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public String getPaymentToken() {
            return paymentToken;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public String getPaymentMethodMaskInfo() {
            return paymentMethodMaskInfo;
        }

        public String getPaymentTokenBoundDate() {
            return paymentTokenBoundDate;
        }
    }
}
