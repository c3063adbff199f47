package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Checks that a PX Pay binding token is still valid and gets the debit token for one payment. The
 * listener gets a Response only when Svc and Api_ret are both 1, null otherwise.
 */
public class PxPayGetBindingStatus extends AsyncTask<PxPayGetBindingStatus.Request, Void, PxPayGetBindingStatus.Response> {
    private OnTaskCompleted<Response> listener;
    private TaxiApp app;

    public PxPayGetBindingStatus(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject node = new JSONObject();
            node.put("memberId", app.getPhone());
            node.put("bindingToken", params[0].bindingToken);

            connection.setUrl("https://payapi.fleet.example/PxPay/getBindingStatus.php");
            connection.post(node.toString(), HttpConnection.MEDIA_TYPE_JSON);
            JSONObject response = new JSONObject(connection.getResponseData());
            if (response.getInt("Svc") == 1 && response.getInt("Api_ret") == 1) {
                return new Response(response.getString("authDebitToken"));
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null)
            listener.onTaskCompleted(response);
    }

    /**
     * Not a static class, so it is built through a PxPayGetBindingStatus instance.
     */
    public class Request {
        private String bindingToken;

        public Request(String bindingToken) {
            this.bindingToken = bindingToken;
        }
    }

    public class Response {
        private String authDebitToken;

        public Response(String authDebitToken) {
            this.authDebitToken = authDebitToken;
        }

        public String getAuthDebitToken() {
            return authDebitToken;
        }
    }
}
