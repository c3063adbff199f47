/*
 * Fetches the current promotional activity for the user's phone on a background thread and hands
 * it to a listener on the UI thread. doInBackground builds a GET query from the app's phone and
 * app type, sends it, and turns the "Pop" object of the reply into an ActivityInfo. onPostExecute
 * then delivers that result, or null when anything fails.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.ActivityInfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetActivityInfo extends AsyncTask <String, Void, ActivityInfo> {

    private TaxiApp app;
    private OnTaskCompleted<ActivityInfo> listener;

    public GetActivityInfo(TaxiApp app, OnTaskCompleted<ActivityInfo> listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ActivityInfo doInBackground (String... strings){
        final HttpConnection conn = new HttpConnection();
        try {
            Uri.Builder builder = Uri.parse("https://customerapi.cabservice.example/api/v1.0/gettaipeiactivity").buildUpon();
            builder.appendQueryParameter("Phone", app.getPhone());
            builder.appendQueryParameter("OSType", "android");
            builder.appendQueryParameter("APPType", app.getString(R.string.appTypeNew));
            conn.setUrl(builder.toString());
            conn.send();
            JSONObject result = new JSONObject(conn.getResponseData());
            // All three checks must pass, otherwise the listener gets null. The body is parsed
            // before the status is checked, so a body that is not JSON throws on any status and
            // ends in the catch below, which logs the URL and response.
            if (conn.getResponseCode() == 200 && result.optString("Status").equals("ok") && result.optJSONObject("Pop")!=null)
                return new ActivityInfo(result.optJSONObject("Pop"));
            else
                return null;
        } catch (final Exception e) {
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ActivityInfo activityInfo) {
        super.onPostExecute(activityInfo);
        if (listener != null)
            listener.onTaskCompleted(activityInfo);
    }
}
