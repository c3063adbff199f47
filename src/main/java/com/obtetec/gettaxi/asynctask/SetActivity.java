/*
 * Reports a user's response text to the server in the background: the single Request supplies the
 * response, and the app supplies phone, app type and version code. The JSON body is posted, but
 * the reply is never read and nothing is passed back to a caller.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONObject;

public class SetActivity extends AsyncTask<SetActivity.Request, Void, Void> {

    private TaxiApp app;

    public SetActivity(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... p) {
        // Only the first Request is used; executing with none fails on this index, before the try
        // block is reached.
        Request request = p[0];
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            json.put("Phone", app.getPhone());
            json.put("APPType", app.getString(R.string.appTypeNew));
            json.put("OSType", "android");
            json.put("Version", app.getVersionCode());
            json.put("Response", request.response);

            connection.setUrl("https://customerapi.taxi.example/api/v1.0/settaipeiactivity");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
        } catch (Exception e) {
        }
        return null;
    }

    public class Request {

        private String response;

        public Request(String response) {
            this.response = response;
        }
    }

}
