package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Sends the passenger's answer to the on-car prompt to the pay gateway (FCC07-1) and hands back
 * whether the gateway accepted it. The listener gets null on any failure.
 */
public class OnCarPressCheckFCC07_1 extends AsyncTask<OnCarPressCheckFCC07_1.Request, Void, OnCarPressCheckFCC07_1.Response> {

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public OnCarPressCheckFCC07_1(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("target", "pay_hgw");
            json.put("token", "FCC07-1");
            json.put("workid", request.workId);
            json.put("evtid", "1");
            json.put("btnval", request.btnVal);
            json.put("pay_method", request.payMethod);
            json.put("memid", app.getPhone());

            Uri.Builder ub = Uri.parse("https://paygw.cabapp.example/redir/get.do/tohgw").buildUpon();
            ub.appendQueryParameter("json", json.toString());
            conn.setUrl(ub.toString());
            conn.send();

            return new Response(new JSONObject(conn.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onTaskCompleted(response);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(workId, btnVal, payMethod).
     */
    public class Request {
        private String workId;
        private String btnVal;
        private String payMethod;

        public Request(String workId, String btnVal, String payMethod) {
            this.workId = workId;
            this.btnVal = btnVal;
            this.payMethod = payMethod;
        }
    }

    /**
     * status is true only for a gateway status of "OK"; msg is the reply's desc, "" when absent.
     */
    public class Response {
        private boolean status;
        private String msg;

        public Response(JSONObject json) {
            status = "OK".equals(json.optString("status"));
            msg = json.optString("desc");
        }

        public boolean isStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }
    }
}
