/*
 * Queries the referral service for the member's invited children and gives the parsed JSON reply
 * to the listener. The request is a POST whose body is empty and whose JSON travels in the URL.
 * Any failure in building, sending or parsing leaves the result null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONStringer;

public class QryInvite extends AsyncTask<Void, Void, JSONObject> {
    private FragmentActivity a;
    private OnTaskCompleted<JSONObject> listener;
    private TaxiApp mCtx;

    public QryInvite(FragmentActivity _a, OnTaskCompleted<JSONObject> _listener) {
        a = _a;
        listener = _listener;
        // The activity's application context must be a TaxiApp, otherwise the constructor throws
        // ClassCastException.
        mCtx = (TaxiApp) a.getApplicationContext();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject json = null;

        JSONStringer ws = new JSONStringer();
        try {
            ws.object().key("memid").value(mCtx.getPhone())
                    .key("target").value("refer")
                    .key("classId").value(a.getString(R.string.appTypeNew))
                    .key("OS").value("android" + mCtx.getVersionCode())
                    .key("token").value("spReferal_findChildrenForAppTypeV2")
                    .endObject();

            String url = TaxiApp.url0[0] + "/redir?json=" + URLEncoder.encode(ws.toString(), "UTF-8");

            HttpsURLConnection_POST c = new HttpsURLConnection_POST(mCtx, url, null);
            c.setTimeout(30000);
            json = new JSONObject(c.sendHttpURLConnectionPOST());
        } catch (Exception e) {
            // do nothing
        }

        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // The listener must be non-null and accept a null result. If its callback throws, it is
        // called a second time with null.
        try {
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            listener.onTaskCompleted(null);
        }
    }
}
