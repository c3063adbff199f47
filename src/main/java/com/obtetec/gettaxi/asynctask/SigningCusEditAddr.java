package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the customer's (changed) points of a work paid by signing, so the signing bill shows the
 * route actually taken. One-way: the reply is not read, failures are only logged.
 */
public class SigningCusEditAddr extends AsyncTask<SigningCusEditAddr.Request, Void, Void> {

    public SigningCusEditAddr() {
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject body = new JSONObject();
            body.put("work_id", request.workId);
            body.put("ppe_id", request.signingNo);
            body.put("points", DoDispatch.pointToJson(request.points));
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://ccwid.cabapp.example/ccapp/cgi/get.do/signingCusEditAddr");
            connection.post(map);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(workId, signingNo, points).
     */
    public class Request {
        private String workId;
        private String signingNo;
        private ArrayList<Address> points;

        public Request(String workId, String signingNo, ArrayList<Address> points) {
            this.workId = workId;
            this.signingNo = signingNo;
            this.points = points;
        }
    }
}
