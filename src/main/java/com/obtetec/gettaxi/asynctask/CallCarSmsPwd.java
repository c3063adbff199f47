package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server to send the call-car password to a phone by SMS. Execute it with (phone, uuid),
 * in that order. The listener gets true when the server accepted, false otherwise (never null).
 */
public class CallCarSmsPwd extends BaseAsyncTask<String, Void, Boolean> {
    private OnTaskCompleted<Boolean> listener;

    public CallCarSmsPwd(OnTaskCompleted<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            HashMap<String, String> param = new HashMap<>(3);
            param.put("phone", params[0]);
            param.put("uuid", params[1]);
            param.put("os_type", "android");

            httpConnection.setUrl("https://openApi.fleetco.example/openApi/cgi/get.do/ccappSmsPasswd");
            httpConnection.post(param);

            JSONObject response = new JSONObject(httpConnection.getResponseData());
            return "OK".equals(response.optString("status"));
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskCompleted(result);
    }
}
