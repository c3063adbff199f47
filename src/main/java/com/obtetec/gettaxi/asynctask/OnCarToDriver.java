package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Tells the driver of a work that the passenger confirmed being in the car. The listener gets a
 * Response when the server status is "OK", null otherwise.
 */
public class OnCarToDriver extends AsyncTask<OnCarToDriver.Request, Void, OnCarToDriver.Response> {

    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public OnCarToDriver(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject body = new JSONObject();
            body.put("work_id", params[0].workId);
            body.put("phone", app.getPhone());
            body.put("test_api", app.getMemberProfile().getTestApi());
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://ccwid.dispatch.example/ccapp/cgi/get.do/onCarToDriver");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            if ("OK".equals(response.getString("status"))) {
                return new Response();
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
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
     * Non-static inner class, built as task.new Request(workId).
     */
    public class Request {
        private String workId;

        public Request(String workId) {
            this.workId = workId;
        }
    }

    /**
     * Handed over only when the server accepted the notice.
     */
    public class Response {
    }
}
