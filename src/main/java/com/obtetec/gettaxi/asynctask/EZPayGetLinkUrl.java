/*
 * Asks the EZPay service for a link URL for a member on a background thread and passes the parsed
 * reply to a listener on the main thread. doInBackground posts the member id and callback URL as
 * JSON, and Result reads the reply. Network or parse failures are logged with the URL and
 * response, and they produce a null result.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EZPayGetLinkUrl extends AsyncTask<EZPayGetLinkUrl.Request, Void, EZPayGetLinkUrl.Result> {
    private OnTaskCompleted<Result> listener;
    private TaxiApp app;

    public EZPayGetLinkUrl(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {

        Result result = null;
        HttpConnection connection = new HttpConnection();;
        try {
            Request param = params[0];
            JSONObject node = new JSONObject();
            // The field callBackUrl is sent under the lower-case key "callbackUrl", so renaming
            // either side must keep the wire key as it is.
            node.put("memberId", param.memberId);
            node.put("callbackUrl", param.callBackUrl);

            connection.setUrl("https://payapi.fleet.example/ezpay/getLinkUrl.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            result = new Result(jsonObject);

        } catch (Exception e) {
            // On failure result stays null, and onPostExecute forwards that null to the listener.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskCompleted(result);
    }

    public class Request {
        private String memberId;
        private String callBackUrl;

        public Request(String memberId, String callBackUrl) {
            this.memberId = memberId;
            this.callBackUrl = callBackUrl;
        }
    }

    public class Result {
        private int svc;
        private int apiRet;
        private String status;
        private String msg;
        private String linkUrl;
        private String intentId;

        /**
         * Only Svc and Api_ret are mandatory here. The text fields fall back to "" when absent, so
         * a reply of {"Svc":1,"Api_ret":0} still builds a Result, with getLinkUrl() returning an
         * empty string instead of the task failing.
         */
        public Result(JSONObject node) throws JSONException {
            svc = node.getInt("Svc");
            apiRet = node.getInt("Api_ret");
            status = node.optString("Status", "");
            msg = node.optString("Msg", "");
            linkUrl = node.optString("linkUrl", "");
            intentId = node.optString("intentId", "");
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

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getIntentId() {
            return intentId;
        }
    }
}
