/*
 * Fetches a transaction preview from the MPoint service on a background thread and hands it to a
 * listener on the UI thread. doInBackground posts the caller's member id, OS type, app id, app
 * version and token as form fields. It then parses the JSON reply into an MPointPreview, which
 * holds either the full preview or just an error message. Any exception is logged with the URL and
 * raw response and yields null, and onPostExecute still passes that null to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointPreview;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetMPointTransPreview extends AsyncTask<GetMPointTransPreview.Request, Void, MPointPreview> {

    private TaxiApp app;
    private OnTaskCompleted<MPointPreview> listener;

    public GetMPointTransPreview(TaxiApp app, OnTaskCompleted<MPointPreview> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected MPointPreview doInBackground(Request... requests) {

        HttpConnection http = new HttpConnection();

        try {
            // Only the first request is used, and any extra ones are ignored.
            Request request = requests[0];

            HashMap<String, String> map = new HashMap<>(4);
            map.put("memid", request.phone);
            map.put("OSType", request.appType);
            map.put("appId", request.appId);
            map.put("appVer", request.appVer);
            map.put("token", request.token);

            http.setUrl("https://mpoint.service.example/MPoint/1.0.0t/GetTransPreview.ashx");
            http.post(map);

            JSONObject mPointResponse = new JSONObject(http.getResponseData());

            // Android's optString turns a JSON null into "null" and a missing key into "". So only
            // an err_msg that is explicitly null counts as success, and a reply with no err_msg
            // key gives an error preview with an empty message.
            if (!mPointResponse.optString("err_msg").equals("null"))
                return new MPointPreview(mPointResponse.optString("err_msg"));

            return new MPointPreview(mPointResponse);

        } catch (Exception e) {
            // The URL and response are read after the failure, so they show how far the call got
            // before it threw.
            CrashUtil.logException(e,
                    "url", http.getUrl(),
                    "response", http.getResponseData());
        }

        return null;
    }

    @Override
    protected void onPostExecute(MPointPreview results) {
        super.onPostExecute(results);

        if (listener != null)
            listener.onTaskCompleted(results);
    }

    /**
     * Plain holder for the five form values, read directly by the enclosing task when it builds
     * the post.
     */
    public class Request {

        private String phone, appType, appId, appVer, token;

        public Request(String _phone, String _appType, String _appId, String _appVer, String _token) {
            phone = _phone;
            appType = _appType;
            appId = _appId;
            appVer = _appVer;
            token = _token;
        }
    }
}
