/*
 * Copies every Request field unchanged into a JSON body, posts it to the ezPay pay endpoint and
 * maps the reply to a Result. No TaxiApp is used; the member id travels in the Request. The
 * listener receives the Result in onPostExecute and judges success from getSvc() and getApiRet().
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Pays with a bound ezPay token. Success is Svc 1 and Api_ret 1. The listener always gets a
 * Result (callers read it without a null check): when the call or parsing fails it has Svc 0 and
 * an empty message.
 */
public class DoEZPay extends AsyncTask<DoEZPay.Request, Void, DoEZPay.Result> {
    /**
     * May be null, in which case the result is dropped.
     */
    private OnTaskCompleted<Result> listener;

    public DoEZPay(OnTaskCompleted<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {
        // Declared outside the try so the catch block can log its URL and response.
        HttpConnection conn = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("merchantOrderNo", request.merchantOrderNo);
            json.put("orderDesc", request.orderDesc);
            json.put("merchantNo", request.merchantNo);
            json.put("payId", request.payId);
            json.put("ecId", request.ecId);
            json.put("paymentToken", request.paymentToken);
            // amount is an int and is sent as a JSON number.
            json.put("amount", request.amount);
            json.put("qrId", request.qrId);
            json.put("memberId", request.memberId);
            json.put("paymentType", request.paymentType);

            conn.setUrl("https://payapi.fleet.example/ezpay/doPay.php");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            // A reply missing every key still parses into a Result with Svc 0, Api_ret 0 and empty
            // strings. Such a reply cannot be told apart from a failed call.
            return new Result(new JSONObject(conn.getResponseData()));
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        // Reached only after the catch. The empty Result spares the listener a null.
        return new Result();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (null != listener) listener.onTaskCompleted(result);
    }

    public class Request {
        private String merchantOrderNo;
        private String orderDesc;
        private String merchantNo;
        private String payId;
        private String ecId;
        private String paymentToken;
        private int amount;
        private String qrId;
        private String memberId;
        private int paymentType;

        public Request(String merchantOrderNo, String orderDesc, String merchantNo, String payId, String ecId,
                       String paymentToken, int amount, String qrId, String memberId, int paymentType) {
            this.merchantOrderNo = merchantOrderNo;
            this.orderDesc = orderDesc;
            this.merchantNo = merchantNo;
            this.payId = payId;
            this.ecId = ecId;
            this.paymentToken = paymentToken;
            this.amount = amount;
            this.qrId = qrId;
            this.memberId = memberId;
            this.paymentType = paymentType;
        }
    }

    public class Result {
        private int svc;
        private int apiRet;
        private String msg = "";
        private String orderNo = "";
        private int paymentAmount;

        /**
         * Used for failure: the ints stay 0, and msg and orderNo keep their "" initial values.
         */
        public Result() {
        }

        /**
         * Missing keys give 0 or "". For example, {"Svc":1,"Api_ret":0,"Msg":"x"} gives svc 1 and
         * apiRet 0, so a caller testing both sees a refused payment with message x.
         */
        public Result(JSONObject json) {
            svc = json.optInt("Svc");
            apiRet = json.optInt("Api_ret");
            msg = json.optString("Msg");
            orderNo = json.optString("orderNo");
            paymentAmount = json.optInt("paymentAmount");
        }

        public int getSvc() {
            return svc;
        }

        public int getApiRet() {
            return apiRet;
        }

        public String getMsg() {
            return msg;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public int getPaymentAmount() {
            return paymentAmount;
        }
    }
}
