/*
 * Sends a phone number and password to the server as form fields, along with the device uuid, FCM
 * token, app source string and version code, and reduces the JSON reply to a Response on the
 * worker thread. The listener gets that Response on the UI thread in onPostExecute, or null when
 * building the request, posting it or parsing the reply throws.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CallcarPasswordRegister extends BaseAsyncTask<String, Void, CallcarPasswordRegister.Response> {

    /**
     * Outcome of one call: success is true only for a reply whose status is "OK", and msg then
     * stays null; otherwise msg carries the server's msg text.
     */
    public class Response {
        private boolean success;
        private String msg;

        public Response(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public CallcarPasswordRegister(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * Expects execute(phone, password); with fewer than two arguments the index throws inside the
     * try and the task ends with a null result.
     */
    @Override
    protected Response doInBackground(String... params) {

        try {
            String phone = params[0];
            String passwd = params[1];

            HashMap<String, String> param = new HashMap<>();
            param.put("uuid", app.getUuid());
            param.put("phone", phone);
            param.put("passwd", passwd);
            param.put("tokenFcm", app.getFcmToken());
            param.put("os_type", "android");
            param.put("source", app.getString(R.string.appTypeNew));
            param.put("version", String.valueOf(app.getVersionCode()));
            param.put("lang", "");

            HttpConnection httpConnection = new HttpConnection();
            httpConnection.setUrl("https://openApi.fleetco.example/openApi/cgi/get.do/ccappPhoneBindByPasswd");
            httpConnection.post(param);

            JSONObject response = new JSONObject(httpConnection.getResponseData());
            // A non-OK reply with no msg key makes getString throw, so that case also ends in the
            // catch and returns null rather than a failed Response.
            if("OK".equals(response.optString("status")))
                return new Response(true, null);
            else
                return new Response(false, response.getString("msg"));

        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        if(listener != null)
            listener.onTaskCompleted(response);
    }
}
