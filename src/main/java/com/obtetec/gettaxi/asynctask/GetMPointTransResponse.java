/*
 * Fetches the result of an MPoint transaction on a background thread and delivers it to a listener
 * on the UI thread. It posts the same member, app and token fields as the preview call plus a
 * "rep" field taken from the request. The JSON reply is wrapped in MPointResponse, either as the
 * full response or as an error message. Any exception is logged with the URL and raw response and
 * turns into null, which the listener still receives.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointResponse;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetMPointTransResponse extends AsyncTask<GetMPointTransResponse.Request, Void, MPointResponse> {

    private TaxiApp app;
    private OnTaskCompleted<MPointResponse> listener;

    public GetMPointTransResponse(TaxiApp app, OnTaskCompleted<MPointResponse> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected MPointResponse doInBackground(Request... requests) {

        HttpConnection http = new HttpConnection();

        try {
            // Only the first request is read, so a caller must pass at least one.
            Request request = requests[0];

            HashMap<String, String> map = new HashMap<>(4);
            map.put("memid", request.phone);
            map.put("OSType", request.appType);
            map.put("appId", request.appId);
            map.put("appVer", request.appVer);
            map.put("token", request.token);
            map.put("rep", String.valueOf(request.rep));

            http.setUrl("https://mpoint.service.example/MPoint/1.0.0t/GetTransResponse.ashx");
            http.post(map);

            JSONObject mPointResponse = new JSONObject(http.getResponseData());

            // A JSON null err_msg reads back as "null" and marks success. A missing key reads back
            // as "", so it is treated as an error with an empty message.
            if (!mPointResponse.optString("err_msg").equals("null"))
                return new MPointResponse(mPointResponse.optString("err_msg"));

            return new MPointResponse(mPointResponse);

        } catch (Exception e) {
            CrashUtil.logException(e,
                    "url", http.getUrl(),
                    "response", http.getResponseData());
        }

        return null;
    }

    @Override
    protected void onPostExecute(MPointResponse results) {
        super.onPostExecute(results);

        if (listener != null)
            listener.onTaskCompleted(results);
    }

    /**
     * Holder for the six form values, including the rep string forwarded as-is.
     */
    public class Request {

        private String phone, appType, appId, appVer, token, rep;

        public Request(String _phone, String _appType, String _appId, String _appVer, String _token, String _rep) {
            phone = _phone;
            appType = _appType;
            appId = _appId;
            appVer = _appVer;
            token = _token;
            rep = _rep;
        }
    }
}
