/*
 * Fetches the EZPay binding details for a payment token on a background thread. doInBackground
 * posts a JSON body holding the token and parses the JSON reply into a Result. onPostExecute then
 * hands that Result to the listener on the main thread. Any failure along the way, such as a
 * network error, a reply that is not JSON or a missing field, is logged and becomes a null result.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EZPayGetBindingInfo extends AsyncTask<EZPayGetBindingInfo.Request, Void, EZPayGetBindingInfo.Result> {
    /**
     * May be null, in which case the parsed result is computed and then dropped.
     */
    private OnTaskCompleted<Result> listener;

    public EZPayGetBindingInfo(OnTaskCompleted<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected EZPayGetBindingInfo.Result doInBackground(EZPayGetBindingInfo.Request... params) {
        Result result = null;
        HttpConnection connection = new HttpConnection();;
        try {
            // Reading params[0] inside the try means a call with no Request is logged like any
            // other failure and yields null.
            Request param = params[0];
            JSONObject node = new JSONObject();
            node.put("paymentToken", param.paymentToken);

            connection.setUrl("https://payapi.fleet.example/ezpay/getBindingInfo.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            result = new Result(jsonObject);

        } catch (Exception e) {
            // Logs the target URL and the raw response text so a parse failure can be matched to
            // what the server sent; result stays null.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The listener receives null for every failure path, so it has to null-check before
        // calling the getters.
        if (listener != null)
            listener.onTaskCompleted(result);
    }

    public class Request {
        private String paymentToken;

        public Request(String paymentToken) {
            this.paymentToken = paymentToken;
        }
    }

    public class Result {
        private int svc;
        private int apiRet;
        private String status;
        private String msg;
        private String memberId;
        private String paymentMethod;
        private String paymentMethodMaskInfo;
        private String paymentTokenBoundDate;
        private String paymentTokenLastUseDate;
        private String paymentTokenStatus;

        /**
         * Every key is read with getInt or getString, which throw JSONException when a key is
         * absent. A reply lacking any one of these ten fields, for example no
         * "paymentTokenLastUseDate", therefore makes the whole task deliver null rather than a
         * partial Result.
         */
        public Result(JSONObject node) throws JSONException {
            svc = node.getInt("Svc");
            apiRet = node.getInt("Api_ret");
            status = node.getString("Status");
            msg = node.getString("Msg");
            memberId = node.getString("memberId");
            paymentMethod = node.getString("paymentMethod");
            paymentMethodMaskInfo = node.getString("paymentMethodMaskInfo");
            paymentTokenBoundDate = node.getString("paymentTokenBoundDate");
            paymentTokenLastUseDate = node.getString("paymentTokenLastUseDate");
            paymentTokenStatus = node.getString("paymentTokenStatus");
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

        public String getMemberId() {
            return memberId;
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

        public String getPaymentTokenLastUseDate() {
            return paymentTokenLastUseDate;
        }

        public String getPaymentTokenStatus() {
            return paymentTokenStatus;
        }
    }
}
