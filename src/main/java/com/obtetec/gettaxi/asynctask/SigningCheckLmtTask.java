package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checks whether a signing task still has quota for one more ride. The listener gets null when the
 * ride may go ahead, otherwise the message to show: the server's refusal text, or a generic data
 * error when the check itself failed (a failed check never lets the ride through).
 */
public class SigningCheckLmtTask extends AsyncTask<SigningCheckLmtTask.Request, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public SigningCheckLmtTask(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject payload = new JSONObject();
            payload.put("ppe_comid", request.companyId);
            payload.put("tel", app.getPhone());
            payload.put("ppe_id", request.signingNo);
            payload.put("task_id", request.taskId);

            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw_b64");
            json.put("payload", String.format("ppe_chk_lmt|%s", payload.toString()));
            json.put("token", "ppe_chk_lmt");
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", json.toString());

            connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            // retid "1" means within the limit.
            if ("1".equals(response.getString("retid"))) {
                return null;
            }
            String msg = response.optString("msg");
            if (msg.length() > 0) {
                return msg;
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return app.getString(R.string.data_error);
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        if (listener != null) {
            listener.onTaskCompleted(message);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(signingNo, taskId, companyId).
     */
    public class Request {
        private String signingNo;
        private int taskId;
        private String companyId;

        public Request(String signingNo, int taskId, String companyId) {
            this.signingNo = signingNo;
            this.taskId = taskId;
            this.companyId = companyId;
        }
    }
}
