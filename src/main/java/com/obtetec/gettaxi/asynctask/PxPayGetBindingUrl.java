package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a PX Pay authorization page for binding the member's account, with the URL to return
 * to afterwards. The listener gets null when the call or parsing fails.
 */
public class PxPayGetBindingUrl extends AsyncTask<PxPayGetBindingUrl.Request, Void, PxPayGetBindingUrl.Result> {
    private OnTaskCompleted<Result> listener;
    private TaxiApp app;

    public PxPayGetBindingUrl(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject node = new JSONObject();
            node.put("memberId", app.getPhone());
            node.put("callbackUrl", params[0].callBackUrl);

            connection.setUrl("https://payapi.fleet.example/PxPay/getBindingUrl.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            return new Result(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskCompleted(result);
    }

    /**
     * Not a static class, so it is built through a PxPayGetBindingUrl instance.
     */
    public class Request {
        private String callBackUrl;

        public Request(String callBackUrl) {
            this.callBackUrl = callBackUrl;
        }
    }

    public class Result {
        private int apiRet;
        private String msg;
        private String authBindingUrl;
        private String bindingToken;

        /**
         * Api_ret is required. The text fields default to ""; a JSON null reads as the text
         * "null", which callers test for.
         */
        public Result(JSONObject node) throws JSONException {
            apiRet = node.getInt("Api_ret");
            msg = node.optString("Msg", "");
            authBindingUrl = node.optString("authBindingUrl", "");
            bindingToken = node.optString("bindingToken", "");
        }

        public int getApiRet() {
            return apiRet;
        }

        public String getMsg() {
            return msg;
        }

        public String getAuthBindingUrl() {
            return authBindingUrl;
        }

        public String getBindingToken() {
            return bindingToken;
        }
    }
}
