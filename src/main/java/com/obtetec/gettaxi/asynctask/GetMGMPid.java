package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Asks whether the member has a PID in the MGM brand-ambassador campaign, and records the answer
 * in app.isBrandAmbassador. String arguments are ignored. The listener gets true or false, never
 * null (false on any failure).
 */
public class GetMGMPid extends AsyncTask<String, Void, Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public GetMGMPid(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Uri.Builder builder = Uri.parse("https://ads-mgm.example/ads/advweb/getpid").buildUpon();
            builder.appendQueryParameter("appid", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("phone", app.getPhone());
            connection.setUrl(builder.toString());
            connection.send();

            JSONObject json = new JSONObject(connection.getResponseData());
            return json.optString("pid").length() > 0;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        app.isBrandAmbassador = result;
        if (listener != null)
            listener.onTaskCompleted(result);
    }
}
