/*
 * Posts the phone, app type, OS, version code and chosen layout as a JSON body on the worker
 * thread. The reply is not read, and there is no listener or onPostExecute.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Logs which home page layout the user switched to (params[0], "map" or "text"). Nothing is
 * reported back; failures are only logged.
 */
public class LogPositionChange extends AsyncTask<String, Void, Void> {

    private TaxiApp app;

    public LogPositionChange(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("Phone", app.getPhone());
            json.put("APPType", app.getString(R.string.appTypeNew));
            json.put("OSType", "android");
            // Sent as a JSON number, unlike the text fields around it.
            json.put("Version", app.getVersionCode());
            // Calling execute with no argument throws here; the error is caught and only logged.
            json.put("Mode", params[0]);

            connection.setUrl("https://customerapi.taxi.example/api/v1.0/logpositionchange");
            // Nothing after the post checks the status or the body.
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }
}
