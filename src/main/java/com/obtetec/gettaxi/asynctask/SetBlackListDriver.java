package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Puts the driver of a work on the member's blacklist, or takes him off it (see the MODE_
 * constants). The listener gets true only when the server status is "OK", false otherwise.
 */
public class SetBlackListDriver extends AsyncTask<SetBlackListDriver.Request, Void, Boolean> {

    public static final String MODE_BLACK_DRIVER_SETTING = "1";
    public static final String MODE_BLACK_DRIVER_REMOVE = "0";

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public SetBlackListDriver(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject body = new JSONObject();
            body.put("phone", app.getPhone());
            body.put("work_id", request.workId);
            body.put("driver", request.driver);
            body.put("mode", request.mode);
            // The trip's points let the server show where the driver was met. Entries of the
            // server's blacklist hold their stops as text only (no location) and go without.
            if (request.points != null && request.points.stream().allMatch(p -> p != null && p.getLocation() != null)) {
                body.put("points", DoDispatch.pointToJson(request.points));
            }
            body.put("os_type", "android");
            body.put("source", app.getString(R.string.appTypeNew));
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://cc.dispatch.example/ccapp/cgi/get.do/setBlackListDriver");
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            return "OK".equals(response.getString("status"));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(workId, driver, mode, points).
     */
    public class Request {
        private String workId;
        private String driver;
        private String mode;
        private ArrayList<Address> points;

        public Request(String workId, String driver, String mode, ArrayList<Address> points) {
            this.workId = workId;
            this.driver = driver;
            this.mode = mode;
            this.points = points;
        }
    }
}
