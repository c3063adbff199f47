/*
 * Fetches a login message and tells the server which message ids are already recorded in the local
 * PayDB. doInBackground joins those ids into a comma-separated list and sends it with the app type
 * and version. It returns the first entry of the reply's data array as a LoginMsg, or null when
 * the array is empty or anything fails. onPostExecute hands the result to an optional listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.LoginMsg;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class DoLoginMsg extends BaseAsyncTask<String, Void, LoginMsg> {
    private TaxiApp app;
    private OnTaskCompleted<LoginMsg> listener;

    public DoLoginMsg(TaxiApp app, OnTaskCompleted<LoginMsg> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected LoginMsg doInBackground(String... datas) {
        PayDB payDB = new PayDB(app);
        payDB.open();
        String[] temp = payDB.getMsgRec();
        payDB.close();
        StringBuilder msgIds = new StringBuilder();
        if (null != temp) {
            for (String s : temp)
                msgIds.append(s).append(",");
            // Drops the trailing comma, so ids 12 and 15 give "12,15"; with no ids, msgId is sent
            // empty.
            if (msgIds.length() > 0) msgIds.deleteCharAt(msgIds.length() - 1);
        }

        final HttpConnection conn = new HttpConnection();
        try {
            Uri.Builder uri = Uri.parse("https://ap.taxi-backend.example:40064/taxi/queryloginmessagenew1").buildUpon();
            uri.appendQueryParameter("appId", app.getString(R.string.appTypeNew));
            uri.appendQueryParameter("msgId", msgIds.toString());
            uri.appendQueryParameter("drive", "android");
            // Dots are stripped, so version name 3.2.1 is sent as 321.
            uri.appendQueryParameter("version", app.getVersionName().replace(".", ""));
            conn.setUrl(uri.toString());
            conn.send();

            JSONObject data = new JSONObject(conn.getResponseData());
            if (data.getJSONArray("data").length() > 0)
                return new LoginMsg(data.getJSONArray("data").getJSONObject(0));
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoginMsg data) {
        super.onPostExecute(data);
        if (null != listener) listener.onTaskCompleted(data);
    }
}
