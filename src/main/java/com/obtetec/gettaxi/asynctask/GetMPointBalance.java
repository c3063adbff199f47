/*
 * Requests the member's point balance with the same four form fields as the other point tasks. It
 * turns the reply into an MPointBalance that holds either the balance or the server's error
 * message. When no Request is given, it uses the app's own phone, "android", app id and version
 * name. Exceptions are logged, and null goes to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GetMPointBalance extends AsyncTask<GetMPointBalance.Request, Void, MPointBalance> {
    private TaxiApp app;
    private OnTaskCompleted<MPointBalance> listener;

    public GetMPointBalance(TaxiApp app, OnTaskCompleted<MPointBalance> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected MPointBalance doInBackground(Request... param) {
        HttpConnection connection = new HttpConnection();

        try {
            // most callers pass no Request: the logged-in member's, as CallCarActivity builds it
            Request request = param.length > 0 ? param[0] : new Request(app.getPhone(), "android", app.getString(R.string.appTypeNew), app.getVersionName());

            // Request
            HashMap<String, String> requestParams = new HashMap<>(4);
            requestParams.put("memid", request.phone);
            requestParams.put("OSType", request.appType);
            requestParams.put("appId", request.appId);
            requestParams.put("appVer", request.appVer);

            connection.setUrl("https://points.example/MPoint/1.0.0t/GetClientBalance.ashx");
            connection.post(requestParams);

            // Response
            JSONObject responseObj = new JSONObject(connection.getResponseData());

            // MPointBalance
            MPointBalance mPointBalance;

            // Only status_code 100 counts as success. A missing code reads as -1, so the reply's
            // err_msg is used instead. The listener then gets a non-null object, and only an
            // exception yields null.
            if (responseObj.optInt("status_code", -1) == 100)
                mPointBalance = new MPointBalance(responseObj);
            else
                mPointBalance = new MPointBalance(responseObj.optString("err_msg"));

            return mPointBalance;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());

            return null;
        }
    }

    /**
     * For callers that pass no Request: looks up the app's own member, as the other callers'
     * requests do. The strings are not used.
     */
    public final AsyncTask<Request, Void, MPointBalance> executeOnExecutor(Executor exec, String[] params) {
        // A String[] argument selects this overload instead of AsyncTask's final varargs
        // executeOnExecutor. This overload forwards a default Request built the same way as the
        // empty-parameter case.
        return executeOnExecutor(exec, new Request(app.getPhone(), "android", app.getString(R.string.appTypeNew), app.getVersionName()));
    }

    @Override
    protected void onPostExecute(MPointBalance mPointBalance) {
        super.onPostExecute(mPointBalance);
        if (listener != null) {
            listener.onTaskCompleted(mPointBalance);
        }
    }

    /**
     * This inner, non-static class needs a task instance to construct. Its four values map to the
     * memid, OSType, appId and appVer fields.
     */
    public class Request {
        private String phone;
        private String appType;
        private String appId;
        private String appVer;

        public Request(String phone, String appType, String appId, String appVer) {
            this.phone = phone;
            this.appType = appType;
            this.appId = appId;
            this.appVer = appVer;
        }
    }

}
