/*
 * Sends this install's app type, OS, version code and phone as query parameters and, on a 200
 * reply, parses the body into an UpdateAlert for the listener. The request runs on the worker
 * thread and the listener is called on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.UpdateAlert;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks whether an update alert should be shown for this app version. The listener gets the
 * alert, or null on a non-200 reply or any failure.
 */
public class GetUpdateAlert extends AsyncTask<Void, Void, UpdateAlert> {
    private TaxiApp app;
    private OnTaskCompleted<UpdateAlert> listener;

    public GetUpdateAlert(TaxiApp app, OnTaskCompleted<UpdateAlert> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected UpdateAlert doInBackground(Void... params) {
        HttpConnection net = new HttpConnection();
        try {
            Uri.Builder builder = Uri.parse("https://taxiapi.fleetco.example/api/v1/getupdatealert").buildUpon();
            builder.appendQueryParameter("AppType", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("OsType", "android");
            // The version is the integer version code turned into text, not the version name.
            builder.appendQueryParameter("Version", String.valueOf(app.getVersionCode()));
            builder.appendQueryParameter("Phone", app.getPhone());
            net.setUrl(builder.toString());
            net.send();

            // Any other status code skips parsing and ends in null without logging anything.
            if (net.getResponseCode() == 200) {
                return new UpdateAlert(new JSONObject(net.getResponseData()));
            }
        } catch (Exception e) {
            // Bad JSON or a network error is logged with the URL and whatever reply data the
            // connection holds, and the task returns null.
            CrashUtil.logException(e, "url", net.getUrl(), "response", net.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(UpdateAlert result) {
        super.onPostExecute(result);
        // A null listener silently drops the result.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
