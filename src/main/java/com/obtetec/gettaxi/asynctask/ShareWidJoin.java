/*
 * Posts a share request for a work id, together with the user's phone and app source, and hands
 * the server's status string to the listener on the UI thread. doInBackground parses the reply and
 * returns its status, and onPostExecute forwards whatever came back. The listener therefore sees a
 * status, an empty string, or null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class ShareWidJoin extends AsyncTask<ShareWidJoin.Request, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public ShareWidJoin(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request p = params[0];

            JSONObject json = new JSONObject();
            json.put("os_type", "android");
            json.put("source", app.getString(R.string.appTypeNew));
            json.put("phone", app.getPhone());
            json.put("work_id", p.wid);

            connection.setUrl("https://ccwid.taxi.example/ccapp/cgi/get.do/shareWidJoin");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());

            // A reply without "status" yields an empty string, which differs from the null
            // returned when posting or parsing fails.
            return response.optString("status", "");
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        // Anything the listener throws, including the exception from a null listener, is logged
        // instead of escaping onPostExecute.
        try {
            listener.onTaskCompleted(status);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

    public class Request {

        private String wid;

        public Request(String wid) {
            this.wid = wid;
        }

    }

}
