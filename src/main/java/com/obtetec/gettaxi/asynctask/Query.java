/*
 * Sends the stored credentials and device identifiers to the query endpoint and caches the
 * returned dispatches as QueryResp objects in the shared mCtx.webService.mQueryResp. The raw
 * response string then goes to the listener, and onPostExecute calls the listener in both the
 * success and the failure path. Callers needing parsed dispatches should read them from webService
 * after the callback, not from the string.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.gettaxi.ws.QueryResp;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Query extends AsyncTask<Void, Void, String> {
    private FragmentActivity a;
    private OnTaskCompletedOld listener;
    private TaxiApp mCtx;

    public Query(FragmentActivity _a, OnTaskCompletedOld _listener) {
        a = _a;
        listener = _listener;
        mCtx = (TaxiApp) a.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object().key("group").value(mCtx.getGroup())
                    .key("phone").value(mCtx.getPhone())
                    .key("password").value(mCtx.getPassword())
                    .key("handle").value(mCtx.handle)
                    .key("uuid").value(mCtx.uuid)
                    .key("devString").value(mCtx.devString)
                    .key("appType").value(mCtx.getString(R.string.appType))
                    .endObject();
            String url = TaxiApp.url0[0] + "/query?json=" + URLEncoder.encode(json.toString(), "UTF-8");
            HttpsURLConnection_POST c = new HttpsURLConnection_POST(mCtx, url, null);
            // Uses a longer timeout value than QryInvite's 30000.
            c.setTimeout(150000);
            result = c.sendHttpURLConnectionPOST();
        } catch (Exception e) {
            Log.e("AsyncTask", this.getClass().getSimpleName() + " request failed.", e);
        }
        // Stays "" on failure. The JSON parse in onPostExecute then throws, and the listener
        // receives "".
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            JSONObject json = new JSONObject(result);
            JSONArray dispatches = json.getJSONArray("dispatches");
            int len = dispatches.length();
            // The cached array is replaced before the loop fills it. If element i fails to parse,
            // slots from i onward stay null while the listener still runs. If "dispatches" is
            // missing, the old array is kept.
            mCtx.webService.mQueryResp = new QueryResp[len];
            for (int i = 0; i < len; i++) {
                mCtx.webService.mQueryResp[i] = new QueryResp(dispatches.getJSONObject(i));
            }
            // The listener must be non-null, because both branches call it.
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            listener.onTaskCompleted(result);
        }
    }
}
