package com.obtetec.gettaxi.asynctask.iCash;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Requests an icash pay page for binding the member's account, with the URL to return to
 * afterwards. The reply's binding token names this binding when its result is asked for
 * (ICashGetBindingResult). The listener gets null when the call or parsing fails.
 */
public class ICashGetBindingUrl extends AsyncTask<ICashGetBindingUrl.Request, Void, ICashGetBindingUrl.Result> {
    private TaxiApp app;
    private OnTaskCompleted<Result> listener;

    public ICashGetBindingUrl(TaxiApp app, OnTaskCompleted<Result> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("memberId", app.getPhone());
            json.put("callbackUrl", params[0].callbackUrl);

            conn.setUrl("https://payapi.fleet.example/icashpay/getBindingUrl.php");
            conn.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            return new Result(new JSONObject(conn.getResponseData()));
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (null != listener) listener.onTaskCompleted(result);
    }

    /**
     * Non-static inner class, built as task.new Request(callbackUrl).
     */
    public class Request {
        private String callbackUrl;

        public Request(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }
    }

    /**
     * Success is Svc 1 and Api_ret 1. Missing keys give 0 or "".
     */
    public class Result {
        private boolean success;
        private String msg;
        private String bindingUrl;
        private String bindingToken;

        public Result(JSONObject json) {
            success = json.optInt("Svc") == 1 && json.optInt("Api_ret") == 1;
            msg = json.optString("Msg");
            bindingUrl = json.optString("bindingUrl");
            bindingToken = json.optString("bindingToken");
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public String getBindingUrl() {
            return bindingUrl;
        }

        public String getBindingToken() {
            return bindingToken;
        }
    }
}
