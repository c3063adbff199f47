/*
 * Asks the payment API to cancel the binding of a payment token to a member. doInBackground reads
 * the first Request, posts memberId and paymentToken as a JSON body and parses the reply into a
 * Result. onPostExecute passes that Result, or null on any failure, to an optional listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EZPayCancelBinding extends AsyncTask<EZPayCancelBinding.Request, Void, EZPayCancelBinding.Result> {
    private OnTaskCompleted<Result> listener;

    public EZPayCancelBinding(OnTaskCompleted<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... datas) {
        HttpConnection conn = new HttpConnection();
        try {
            Request request = datas[0];
            JSONObject params = new JSONObject();
            params.put("memberId", request.memberId);
            params.put("paymentToken", request.paymentToken);
            conn.setUrl("https://payapi.taxi-backend.example/ezpay/cancelBinding.php");
            conn.post(params.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject data = new JSONObject(conn.getResponseData());
            return new Result(data);
        } catch (Exception ex) {
            // Logs the URL and raw reply with the exception. A reply missing any of the four
            // Result fields also ends here, so the listener gets null rather than a partial
            // Result.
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
     * An inner, non-static class, so it must be created through a task instance, for example
     * task.new Request(id, token).
     */
    public class Request {
        private String memberId;
        private String paymentToken;

        public Request(String memberId, String paymentToken) {
            this.memberId = memberId;
            this.paymentToken = paymentToken;
        }
    }

    /**
     * Holds Svc, Api_ret, Status and Msg as received; the listener decides what their values mean.
     */
    public class Result {
        private int svc;
        private int apiRet;
        private String status;
        private String msg;

        public Result(JSONObject json) throws JSONException {
            this.svc = json.getInt("Svc");
            this.apiRet = json.getInt("Api_ret");
            this.status = json.getString("Status");
            this.msg = json.getString("Msg");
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
    }
}
