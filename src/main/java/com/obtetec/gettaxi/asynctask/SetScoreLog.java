package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Logs where the user went to rate the app or answer a survey (e.g. "store", "in_app" or a survey
 * event name). Nothing is reported back; failures are only logged.
 */
public class SetScoreLog extends AsyncTask<SetScoreLog.Request, Void, Void> {

    private TaxiApp app;

    public SetScoreLog(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("Phone", app.getPhone());
            json.put("APPType", app.getString(R.string.appTypeNew));
            json.put("OSType", "android");
            json.put("Version", app.getVersionCode());
            json.put("Event", request.event);

            connection.setUrl("https://customerapi.taxi.example/api/v1.0/setscorelog");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(event).
     */
    public class Request {
        private String event;

        public Request(String event) {
            this.event = event;
        }
    }
}
