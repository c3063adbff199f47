/*
 * Runs once in the background: builds a JSON body from the app's phone, app type, OS name, version
 * code and the current device time, then posts it. There is no onPostExecute, so the caller gets
 * no result and cannot tell whether the post succeeded.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Records the time the user agreed to the terms of service. Nothing is reported back; failures
 * are only logged.
 */
public class SetTermReadTime extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the phone, the app type string and the version code, all read on the background
     * thread.
     */
    private TaxiApp app;

    public SetTermReadTime(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("Phone", app.getPhone());
            json.put("APPType", app.getString(R.string.appTypeNew));
            json.put("OSType", "android");
            json.put("Version", app.getVersionCode());
            // Uses the device clock in the default time zone, written with second precision and no
            // zone offset, so the server gets local wall-clock text rather than an instant.
            json.put("ReadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date()));

            connection.setUrl("https://customerapi.taxi.example/api/v1.0/settermreadtime");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e) {
            // Any failure lands here, whether building the JSON or the network call, and is logged
            // with the URL and whatever response text is held; the task still returns null.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }
}
