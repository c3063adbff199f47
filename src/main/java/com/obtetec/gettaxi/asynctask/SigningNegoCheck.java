package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks which negotiated fare (by its sn) is assigned to a paper QR signing. The listener gets the
 * sn, -1 when none is assigned, or null on failure.
 */
public class SigningNegoCheck extends AsyncTask<SigningNegoCheck.Request, Void, Integer> {

    private TaxiApp app;
    private OnTaskCompleted<Integer> listener;

    public SigningNegoCheck(TaxiApp app, OnTaskCompleted<Integer> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw_b64");
            // The payload carries the phone then the signing number:
            // "ppe_nego_chk|<phone>|<signingNo>".
            json.put("payload", String.format("ppe_nego_chk|%s|%s", app.getPhone(), params[0].signingNo));
            json.put("token", "ppe_nego_chk");
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", json.toString());

            connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            return response.optInt("nego_sn", -1);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer sn) {
        super.onPostExecute(sn);
        if (listener != null) {
            listener.onTaskCompleted(sn);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(signingNo).
     */
    public class Request {
        private String signingNo;

        public Request(String signingNo) {
            this.signingNo = signingNo;
        }
    }
}
