package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks the call-car server for the latest released version name of the call-car app. The
 * listener gets it (e.g. "7.79"), or null when the call or parsing fails.
 */
public class GetLeastVersion extends AsyncTask<Void, Void, String> {
    private OnTaskCompleted<String> listener;

    public GetLeastVersion(OnTaskCompleted<String> listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpConnection conn = new HttpConnection();
        try {
            Uri.Builder builder = Uri.parse("https://ccbiz.service.example/api/v1.1/app/leastversion").buildUpon();
            builder.appendQueryParameter("os_type", "android");
            conn.setUrl(builder.toString());
            conn.send();

            return new JSONObject(conn.getResponseData()).getString("version");
        } catch (Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String version) {
        super.onPostExecute(version);
        if (listener != null)
            listener.onTaskCompleted(version);
    }
}
