/*
 * Queries the server once for area-number data and stores the raw data string in the app's shared
 * mTmpPayBean.districtQ. There is no listener, so callers read that field after the task
 * completes.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import org.json.JSONObject;

public class MPayMVPNHelp extends AsyncTask<Void, Void, Void> {
    private TaxiApp mCtx;

    public MPayMVPNHelp(TaxiApp ctx) {
        mCtx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");

        try {
            String url = "https://ap.dispatch.example:40064/taxi/queryareanum";

            String reStr = new HttpsURLConnection_POST(mCtx, url, null)
                    .sendHttpURLConnectionPOST();

            JSONObject reStrJson = new JSONObject(reStr);
            String data = reStrJson.getString("data");
            // A failed request, or a reply without a data field, leaves districtQ unchanged.
            mCtx.mTmpPayBean.districtQ = data;
        } catch (Exception e) {}

        return null;
    }
}
